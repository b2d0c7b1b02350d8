/*
 * Int resource ids for one vendor's strings, used from code as named constants. The literal fields
 * are compile-time constants, so Java copies their values into any class that reads them, and a
 * change here takes effect only after those classes are rebuilt. thirdparty_name_facebook is set
 * in a static block instead, which makes it a runtime value read through the class.
 */
package com.bravovio.thirdparty.facebook;

/**
 * 资源文件的索引ID。
 */
public final class FacebookResourceIds {
	/**
	 * Nested holder grouping only string ids. It has no behaviour apart from its static
	 * initializer.
	 */
	public static final class FacebookStringIds {
		/**
		 * Declared blank final and assigned in the static block below. Java does not treat it as a
		 * constant expression, so readers fetch it at run time.
		 */
		public static final int thirdparty_name_facebook;

		/**
		 * The abc_ ids are not in order with the others; for example, search_menu_title, further
		 * down, is larger than the com_facebook_ ids that follow it.
		 */
		public static final int abc_action_bar_home_description = 2131230720;
		public static final int abc_action_bar_up_description = 2131230721;
		public static final int abc_action_menu_overflow_description = 2131230722;
		public static final int abc_action_mode_done = 2131230723;
		public static final int abc_activity_chooser_view_see_all = 2131230724;
		public static final int abc_activitychooserview_choose_application = 2131230725;
		public static final int abc_capital_off = 2131230726;
		public static final int abc_capital_on = 2131230727;
		public static final int abc_search_hint = 2131230728;
		public static final int abc_searchview_description_clear = 2131230729;
		public static final int abc_searchview_description_query = 2131230730;
		public static final int abc_searchview_description_search = 2131230731;
		public static final int abc_searchview_description_submit = 2131230732;
		public static final int abc_searchview_description_voice = 2131230733;
		public static final int abc_shareactionprovider_share_with = 2131230734;
		public static final int abc_shareactionprovider_share_with_application = 2131230735;
		public static final int abc_toolbar_collapse_description = 2131230736;
		/**
		 * These two fall outside the run of the neighbouring ids.
		 * status_bar_notification_info_overflow has the same value in GoogleStringIds.
		 */
		public static final int search_menu_title = 2131230792;
		public static final int status_bar_notification_info_overflow = 2131230793;
		/**
		 * Ids prefixed com_facebook_ sit in one run next to the abc_ ids. Each literal is copied
		 * into calling classes when they compile.
		 */
		public static final int com_facebook_device_auth_instructions = 2131230738;
		public static final int com_facebook_image_download_unknown_error = 2131230739;
		public static final int com_facebook_internet_permission_error_message = 2131230740;
		public static final int com_facebook_internet_permission_error_title = 2131230741;
		public static final int com_facebook_like_button_liked = 2131230742;
		public static final int com_facebook_like_button_not_liked = 2131230743;
		public static final int com_facebook_loading = 2131230744;
		public static final int com_facebook_loginview_cancel_action = 2131230745;
		public static final int com_facebook_loginview_log_in_button = 2131230746;
		public static final int com_facebook_loginview_log_in_button_continue = 2131230747;
		public static final int com_facebook_loginview_log_in_button_long = 2131230748;
		public static final int com_facebook_loginview_log_out_action = 2131230749;
		public static final int com_facebook_loginview_log_out_button = 2131230750;
		public static final int com_facebook_loginview_logged_in_as = 2131230751;
		public static final int com_facebook_loginview_logged_in_using_facebook = 2131230752;
		public static final int com_facebook_send_button_text = 2131230753;
		public static final int com_facebook_share_button_text = 2131230754;
		public static final int com_facebook_smart_device_instructions = 2131230755;
		public static final int com_facebook_smart_device_instructions_or = 2131230756;
		public static final int com_facebook_smart_login_confirmation_cancel = 2131230757;
		public static final int com_facebook_smart_login_confirmation_continue_as = 2131230758;
		public static final int com_facebook_smart_login_confirmation_title = 2131230759;
		public static final int com_facebook_tooltip_default = 2131230760;
		/**
		 * Value lies well above the com_facebook_ run just before it.
		 */
		public static final int messenger_send_button_text = 2131231008;

		/**
		 * The font family names form one consecutive run of twelve ids.
		 */
		public static final int abc_font_family_body_1_material = 2131230820;
		public static final int abc_font_family_body_2_material = 2131230821;
		public static final int abc_font_family_button_material = 2131230822;
		public static final int abc_font_family_caption_material = 2131230823;
		public static final int abc_font_family_display_1_material = 2131230824;
		public static final int abc_font_family_display_2_material = 2131230825;
		public static final int abc_font_family_display_3_material = 2131230826;
		public static final int abc_font_family_display_4_material = 2131230827;
		public static final int abc_font_family_headline_material = 2131230828;
		public static final int abc_font_family_menu_material = 2131230829;
		public static final int abc_font_family_subhead_material = 2131230830;
		public static final int abc_font_family_title_material = 2131230831;

		static {
			// Runs once, when the nested class is first initialized, before any read of this field
			// returns.
			thirdparty_name_facebook = 2131231114;
		}
	}
}
