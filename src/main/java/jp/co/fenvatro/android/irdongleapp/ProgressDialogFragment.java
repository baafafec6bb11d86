/*
 * Shows an indeterminate or counted ProgressDialog whose title, message and counts come from the
 * fragment's arguments Bundle. The setters store each value in the Bundle, so a re-created dialog
 * gets it back, and they also update the dialog directly when one is showing. onCreateDialog
 * builds the dialog from the Bundle and adds a key listener. That listener makes the back key
 * cancel only when pressed twice within two seconds. A cancel reaches onCancel, which hands it to
 * the first ProgressCancelListener it can find.
 */
package jp.co.fenvatro.android.irdongleapp;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.Toast;

public class ProgressDialogFragment extends DialogFragment {
    /**
     * キャンセル通知するためのインターフェース
     */
    public interface ProgressCancelListener {
        /**
         * キャンセルされた際のコールバック
         * @param fragment <code>ProgressDialogFragment</code>のインスタンス
         * @param request_code リクエストに紐づく番号．
         */
        public void onProgressCancelled(ProgressDialogFragment fragment, int request_code);
    }

    /**
     * インスタンスを生成する．
     * @return <code>ProgressDialogFragment</code>のインスタンス
     */
    public static ProgressDialogFragment newInstance() {
        final ProgressDialogFragment fragment = new ProgressDialogFragment();
        // The empty Bundle lets every setter write into getArguments() without a null check, so
        // the setters must be called after newInstance.
        fragment.setArguments(new Bundle());
        return fragment;
    }

    /**
     * リクエストに紐づく番号を設定する．
     * @param request_code リクエストに紐づく番号
     */
    public void setRequestCode(final int request_code) {
        // Used only for the activity and owner-activity fallbacks in onCancel; a target fragment
        // gets getTargetRequestCode() instead.
        getArguments().putInt("request_code", request_code);
    }

    /**
     * 進捗メッセージを設定する．
     * @param message 進捗メッセージ
     */
    public void setProgressMessage(final String message) {
        getArguments().putString("progress_message", message);

        // getDialog() is null until onCreateDialog has run; the cast holds because onCreateDialog
        // always builds a ProgressDialog.
        final ProgressDialog dialog = (ProgressDialog)getDialog();
        if (dialog != null) {
            dialog.setMessage(message);
        }
    }

    /**
     * 進捗ダイアログのタイトルを設定する．
     * @param title 進捗ダイアログのタイトル
     */
    public void setProgressTitle(final String title) {
        getArguments().putString("progress_title", title);

        final Dialog dialog = getDialog();
        if (dialog != null) {
            dialog.setTitle(title);
        }
    }

    /**
     * キャンセルされた時の処理
     * @param dialog 当該インスタンスを包含するダイアログ
     * @see android.app.DialogFragment#onCancel(android.content.DialogInterface)
     */
    @Override
    public void onCancel(final DialogInterface dialog) {
        // Listeners are tried in this order: the target fragment with its target request code,
        // then the activity, then the dialog's owner activity, the last two with the stored
        // request code. A candidate that is null or does not implement ProgressCancelListener ends
        // in NullPointerException or ClassCastException and falls through to the next. If none
        // matches, the cancel is not reported. Such an exception thrown by the target fragment or
        // activity listener itself is rethrown, not passed on.
        dialog.dismiss();

        try {
            ((ProgressCancelListener)getTargetFragment()).onProgressCancelled(this,
                                                                              getTargetRequestCode());
        } catch (final NullPointerException e) {
            // instanceof is false for null, so a missing target fragment falls through to the
            // activity here.
            if (getTargetFragment() instanceof ProgressCancelListener) throw e;
            // Defaults to 0 when setRequestCode was never called.
            final int request_code = getArguments().getInt("request_code", 0);

            try {
                ((ProgressCancelListener)getActivity()).onProgressCancelled(this, request_code);
            } catch (final NullPointerException f) {
                if (getActivity() instanceof ProgressCancelListener) throw f;
                try {
                    ((ProgressCancelListener)((Dialog)dialog).getOwnerActivity())
                    .onProgressCancelled(this, request_code);
                } catch (final NullPointerException g) {
                    // NOP
                } catch (final ClassCastException g) {
                    // NOP
                }
            } catch (final ClassCastException f) {
                if (getActivity() instanceof ProgressCancelListener) throw f;
                try {
                    ((ProgressCancelListener)((Dialog)dialog).getOwnerActivity())
                    .onProgressCancelled(this, request_code);
                } catch (final NullPointerException g) {
                    // NOP
                } catch (final ClassCastException g) {
                    // NOP
                }
            }
        } catch (final ClassCastException e) {
            if (getTargetFragment() instanceof ProgressCancelListener) throw e;
            final int request_code = getArguments().getInt("request_code", 0);

            try {
                ((ProgressCancelListener)getActivity()).onProgressCancelled(this, request_code);
            } catch (final NullPointerException f) {
                if (getActivity() instanceof ProgressCancelListener) throw f;
                try {
                    ((ProgressCancelListener)((Dialog)dialog).getOwnerActivity())
                    .onProgressCancelled(this, request_code);
                } catch (final NullPointerException g) {
                    // NOP
                } catch (final ClassCastException g) {
                    // NOP
                }
            } catch (final ClassCastException f) {
                if (getActivity() instanceof ProgressCancelListener) throw f;
                try {
                    ((ProgressCancelListener)((Dialog)dialog).getOwnerActivity())
                    .onProgressCancelled(this, request_code);
                } catch (final NullPointerException g) {
                    // NOP
                } catch (final ClassCastException g) {
                    // NOP
                }
            }
        }
    }

    /**
     * ダイアログを生成する．
     * @return ダイアログ
     * @see android.app.DialogFragment#onCreateDialog(android.os.Bundle)
     */
    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        final Bundle args = getArguments();

        final ProgressDialog dialog = new ProgressDialog(getActivity());
        final String title = args.getString("progress_title");
        if (title != null) {
            dialog.setTitle(title);
        }
        final String message = args.getString("progress_message");
        if (message != null) {
            dialog.setMessage(message);
        }

        // The bar stays indeterminate unless the arguments hold "progress_max" of 0 or more and a
        // "progress_current" of 0 or more. For example, max 100 and current 40 give a counted bar
        // at 40 of 100, because a new dialog starts from 0 before the increment. A negative
        // current keeps the bar indeterminate, even with max set.
        dialog.setIndeterminate(true);

        final int max = args.getInt("progress_max", -1);
        if (max >= 0) {
            dialog.setMax(max);

            final int current = args.getInt("progress_current", 0);
            if (current >= 0) {
                dialog.setIndeterminate(false);
                dialog.incrementProgressBy(current);
            }
        }

        // Cancelability follows the fragment's own setting, and touches outside the dialog never
        // cancel it.
        dialog.setCancelable(isCancelable());
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(final DialogInterface dialog, final int keyCode, final KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    final Bundle args = getArguments();

                    // When the dialog is not cancelable, the back key is always consumed and
                    // nothing is shown.
                    if (isCancelable()) {
                        final long now = System.currentTimeMillis();

                        // The time of the previous press is kept in the arguments. For a first
                        // press at 10000 ms, the stored 0 plus 2000 is below it, so a toast is
                        // shown and 10000 is stored. A press at 11500 is within 12000, so false is
                        // returned and the default back handling cancels the dialog. A press at
                        // 13000 would instead show the toast again.
                        if (now <= args.getLong("last_backkey_event_time", 0) + 2000) {
                            return false;
                        } else {
                            Toast.makeText(getActivity(), R.string.message_press_again_to_cancel,
                                           Toast.LENGTH_SHORT).show();
                            args.putLong("last_backkey_event_time", now);
                        }
                    }

                    return true;
                } else if (keyCode == KeyEvent.KEYCODE_SEARCH) {
                    // The search key is always consumed, so it cannot interrupt the dialog.
                    return true;
                }

                // All other keys get the dialog's default handling.
                return false;
            }
        });

        return dialog;
    }
}
