package app.home;

import android.widget.CompoundButton;
import android.widget.TextView;

import com.example.sisytecprototipouno.R;


/**
 * One listener type for two callers, chosen by kind: 0 drives the open-ended checkbox of
 * DateTimePickerFragment, and any other value forwards to the target, itself a listener.
 */
public final class ToggleCheckListener implements CompoundButton.OnCheckedChangeListener {
    public final int kind;
    public final Object target;

    public ToggleCheckListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        switch (this.kind) {
            case 0:
                DateTimePickerFragment dateTimePickerFragment = (DateTimePickerFragment) this.target;
                // While checked, the four date and time fields are disabled, made unclickable and
                // dimmed to 0.4 alpha. Unchecking restores them at full alpha.
                float alpha = isChecked ? 0.4f : 1.0f;
                boolean enabled = !isChecked;
                for (TextView textView : new TextView[]{dateTimePickerFragment.startDateView, dateTimePickerFragment.startTimeView, dateTimePickerFragment.endDateView, dateTimePickerFragment.endTimeView}) {
                    textView.setEnabled(enabled);
                    textView.setClickable(enabled);
                    textView.setAlpha(alpha);
                }
                // cancelButton (action 0, close without saving) takes the save label while checked
                // and its cancel label otherwise.
                dateTimePickerFragment.cancelButton.setText(isChecked ? R.string.btnSave : R.string.btnCancel);
                return;
            default:
                CompoundButton.OnCheckedChangeListener listener = (CompoundButton.OnCheckedChangeListener) this.target;
                // With no target listener, the change is dropped.
                if (listener != null) {
                    listener.onCheckedChanged(compoundButton, isChecked);
                    return;
                }
                return;
        }
    }
}
