// A small stand-in for HivaButton of the hivatec tools library, written from the app's call sites.
package hivatec.ir.hivatectools.views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

/**
 * Button with a busy look (its text replaced by "..." until stopped) and an on/off look (full or
 * half opacity). Neither changes clickability: callers set isClickable themselves.
 */
public class HivaButton extends AppCompatButton {

    private CharSequence idleText;
    private boolean on = true;

    public HivaButton(Context context) {
        super(context);
    }

    public HivaButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HivaButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void startLoadingState() {
        if (idleText == null) {
            idleText = getText();
            setText("...");
        }
    }

    /** Callers also stop a button that never started loading; that leaves it as it is. */
    public void stopLoadingState() {
        if (idleText != null) {
            setText(idleText);
            idleText = null;
        }
    }

    public boolean getOn() {
        return on;
    }

    public void setOn(boolean on) {
        this.on = on;
        setAlpha(on ? 1f : 0.5f);
    }
}
