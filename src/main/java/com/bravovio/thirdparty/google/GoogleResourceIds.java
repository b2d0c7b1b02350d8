/*
 * Int resource ids for another vendor's strings, set out as in FacebookResourceIds. The literal
 * fields are compile-time constants that Java copies into the classes that use them.
 * thirdparty_name_google is assigned at class initialization and read through the class at run
 * time.
 */
package com.bravovio.thirdparty.google;

/**
 * 资源文件的索引ID。
 */
public final class GoogleResourceIds {
	/**
	 * Nested holder of string ids only.
	 */
	public static final class GoogleStringIds {
		/**
		 * Blank final set in the static block, so Java does not inline it as a constant.
		 */
		public static final int thirdparty_name_google;

		/**
		 * Listed apart from the common_ group that follows, though its value lies just below that
		 * group.
		 */
		public static final int accept = 2131230737;
		public static final int common_google_play_services_enable_button = 2131230761;
		public static final int common_google_play_services_enable_text = 2131230762;
		public static final int common_google_play_services_enable_title = 2131230763;
		public static final int common_google_play_services_install_button = 2131230764;
		public static final int common_google_play_services_install_text = 2131230765;
		public static final int common_google_play_services_install_title = 2131230766;
		public static final int common_google_play_services_notification_ticker = 2131230767;
		public static final int common_google_play_services_unknown_issue = 2131230768;
		public static final int common_google_play_services_unsupported_text = 2131230769;
		public static final int common_google_play_services_update_button = 2131230770;
		public static final int common_google_play_services_update_text = 2131230771;
		public static final int common_google_play_services_update_title = 2131230772;
		public static final int common_google_play_services_updating_text = 2131230773;
		public static final int common_google_play_services_wear_update_text = 2131230774;
		public static final int common_open_on_phone = 2131230775;
		public static final int common_signin_button_text = 2131230776;
		public static final int common_signin_button_text_long = 2131230777;

		/**
		 * decline appears among these but is larger than the debug_menu_ ids after it.
		 */
		public static final int create_calendar_message = 2131230778;
		public static final int create_calendar_title = 2131230779;
		public static final int decline = 2131230784;
		public static final int debug_menu_ad_information = 2131230780;
		public static final int debug_menu_creative_preview = 2131230781;
		public static final int debug_menu_title = 2131230782;
		public static final int debug_menu_troubleshooting = 2131230783;

		public static final int store_picture_message = 2131230794;
		public static final int store_picture_title = 2131230795;
		/**
		 * Same name and value as the field in FacebookStringIds, so code may use either one.
		 */
		public static final int status_bar_notification_info_overflow = 2131230793;


		static {
			// Assigned when GoogleStringIds is first initialized.
			thirdparty_name_google = 2131231115;
		}
	}
}
