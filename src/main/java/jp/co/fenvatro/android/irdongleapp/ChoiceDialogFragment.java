/*
 * Shows a list of string choices in an AlertDialog and reports which one was tapped. newInstance
 * gives the fragment an empty arguments Bundle. setItems and setParam write into that Bundle, and
 * onCreateDialog reads the "title" and "items" keys back from it. onClick passes the zero-based
 * index to a listener: the target fragment with its target request code if it implements
 * ItemSelectListener, otherwise the activity with request code 0.
 */
package jp.co.fenvatro.android.irdongleapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;

public class ChoiceDialogFragment
extends DialogFragment
implements DialogInterface.OnClickListener {
    /**
     * インスタンス生成
     * @return <code>ChoiceDialogFragment</code>のインスタンス
     */
    public static ChoiceDialogFragment newInstance() {
        final ChoiceDialogFragment fragment = new ChoiceDialogFragment();
        // The empty Bundle lets the setters write into getArguments() straight away, so they must
        // be called after newInstance.
        fragment.setArguments(new Bundle());
        return fragment;
    }

    /**
     * アイテム選択を通知するためのインターフェース
     */
    public interface ItemSelectListener {
        /**
         * アイテムが選択された時のコールバック
         * @param fragment インスタンス自身
         * @param request_code リクエストに紐づく番号
         * @param which 選択されたアイテムの順序 (0, 1, 2, 3, ..)
         */
        public void onItemSelected(final ChoiceDialogFragment fragment, final int request_code,
                                   final int which);
    }

    /**
     * パラメータを取得する．
     * @return パラメータ
     */
    public Bundle getParam() {
        // Returns null when setParam was never called.
        return getArguments().getBundle("param");
    }

    /**
     * アイテムをセットする．
     * @param items アイテム (選択肢)
     */
    public void setItems(final String[] items) {
        getArguments().putStringArray("items", items);
    }

    /**
     * パラメータをセットする．
     * @param param パラメータ
     */
    public void setParam(final Bundle param) {
        getArguments().putBundle("param", param);
    }

    
    /**
     * アイテム選択を通知 (リスナーはターゲットのFragment，なければActivity)
     * @param dialog このダイアログ自身
     * @param which 選択されたアイテムの順序 (0, 1, 2, 3, ..)
     * @see android.content.DialogInterface.OnClickListener#onClick(android.content.DialogInterface, int)
     */
    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        final Fragment targetFragment = getTargetFragment();
        final Activity activity = getActivity();

        ItemSelectListener listener = null;
        // Stays 0 when the activity is the listener, because only a target fragment carries a
        // request code.
        int request_code = 0;

        // The target fragment is checked first, so it wins even when the activity also implements
        // the interface.
        if (targetFragment instanceof ItemSelectListener) {
            listener = (ItemSelectListener)targetFragment;
            request_code = getTargetRequestCode();
        } else if (activity instanceof ItemSelectListener) {
            listener = (ItemSelectListener)activity;
        }
        
        // If neither the target fragment nor the activity implements the interface, the selection
        // is not reported.
        if (listener != null) {
            listener.onItemSelected(this, request_code, which);
        }
    }

    /**
     * ダイアログを生成する．
     * @param savedInstanceState <code>onSaveInstanceState(bundle)</code>が最後に渡した内容
     * @return ダイアログ
     * @see android.app.DialogFragment#onCreateDialog(android.os.Bundle)
     */
    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        final AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
        final Bundle args = getArguments();
        b.setTitle(args.getCharSequence("title"));
        // Passing this as the list listener sends each tap to onClick with the item's zero-based
        // position.
        b.setItems(args.getStringArray("items"), this);
        return b.create();
    }
}
