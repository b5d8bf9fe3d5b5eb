package com.cyvenor.android.ui;

import android.support.v4.app.ListFragment;

/**
 * The list pages of the app: the ticket list and the ticket's posts, notes and billing.
 */
public class BaseSyncableFragment extends ListFragment {
}
