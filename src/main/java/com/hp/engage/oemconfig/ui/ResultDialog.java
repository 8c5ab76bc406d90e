package com.hp.engage.oemconfig.ui;

import android.app.Dialog;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.hp.engage.oemconfig.R;
import com.hp.engage.oemconfig.managers.OEMConfigManager;

import java.util.Objects;

/**
 * A simple {@link DialogFragment} subclass.
 * Use the {@link ResultDialog#show(FragmentManager, int)} factory method to
 * create an instance of this fragment.
 */
public class ResultDialog extends DialogFragment {
    private static final String TAG = "ResultDialog";

    private static final String ARG_RESULT = "RESULT";

    /**
     * Stays RESULT_UNKNOWN when no arguments were given, which leads to the unknown message.
     */
    private int mResult = OEMConfigManager.RESULT_UNKNOWN;

    /**
     * A factory method to create and show a new instance of {@link ResultDialog}.
     *
     * @param fragmentManager the manager to show the dialog with
     * @param result          the result code to display
     */
    public static void show(FragmentManager fragmentManager, int result) {
        // The result goes through the arguments bundle so it is still there if the framework
        // recreates the fragment.
        Bundle args = new Bundle();
        args.putInt(ARG_RESULT, result);

        ResultDialog fragment = new ResultDialog();
        fragment.setArguments(args);
        fragment.show(fragmentManager, TAG);
    }

    /**
     * The framework uses this constructor when it recreates the fragment itself.
     */
    public ResultDialog() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mResult = getArguments().getInt(ARG_RESULT, OEMConfigManager.RESULT_UNKNOWN);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Throws if the fragment is not attached to an activity.
        AlertDialog.Builder builder = new AlertDialog.Builder(Objects.requireNonNull(getActivity()));
        int message;
        // Codes 0 to 3 map to success, failed, not supported and no permission. Any other value,
        // including RESULT_UNKNOWN, shows the unknown message.
        switch (mResult) {
            case OEMConfigManager.RESULT_SUCCESS:
                message = R.string.result_success;
                break;
            case OEMConfigManager.RESULT_FAILED:
                message = R.string.result_failed;
                break;
            case OEMConfigManager.RESULT_NOT_SUPPORTED:
                message = R.string.result_not_supported;
                break;
            case OEMConfigManager.RESULT_NO_PERMISSION:
                message = R.string.result_no_permission;
                break;
            default:
                message = R.string.result_unknown;
                break;
        }
        builder.setMessage(message)
                .setNegativeButton(R.string.button_dismiss, null);
        return builder.create();
    }
}
