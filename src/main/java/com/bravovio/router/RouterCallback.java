package com.bravovio.router;

import com.bravovio.action.ActionListener;

/**
 * The listener a Router.open caller passes.
 */
public interface RouterCallback extends ActionListener {
}
