/*
 * Stand-in for hani.momanii.supernova_emoji_library.Actions.EmojIconActions (SuperNova-Emoji
 * library, not served). Small working replacement:
 *   new EmojIconActions(Context, View rootView, EmojiconEditText, ImageView emojiButton)
 *   ShowEmojIcon()   toggles a popup grid of unicode emoji at the bottom of rootView: showing it
 *                    hides the soft keyboard and sets the button image to the keyboard icon;
 *                    calling it again closes the popup, sets the smiley icon and shows the keyboard.
 *                    A tapped emoji replaces the selection / is inserted at the cursor.
 *   closeEmojIcon()  closes the popup (smiley icon back).
 *   setIconsIds(int keyboardIconId, int smileyIconId), setUseSystemEmoji(boolean) (always system),
 *   setKeyboardListener(KeyboardListener { onKeyboardOpen(); onKeyboardClose(); }) told when the
 *   visible height of rootView's window shrinks/grows by more than 100 dp (soft keyboard).
 */
package hani.momanii.supernova_emoji_library.Actions;

import android.content.Context;
import android.graphics.Rect;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import hani.momanii.supernova_emoji_library.Helper.EmojiconEditText;

public class EmojIconActions {

    public interface KeyboardListener {
        void onKeyboardOpen();

        void onKeyboardClose();
    }

    /**
     * Only this fixed set is offered, on one page, whereas the real popup shows many more emoji,
     * sorted into category tabs.
     */
    private static final int[] EMOJI = {
            0x1F600, 0x1F601, 0x1F602, 0x1F603, 0x1F604, 0x1F605, 0x1F606, 0x1F609, 0x1F60A, 0x1F60B,
            0x1F60D, 0x1F618, 0x1F61C, 0x1F60E, 0x1F60F, 0x1F612, 0x1F614, 0x1F61E, 0x1F622, 0x1F62D,
            0x1F620, 0x1F621, 0x1F631, 0x1F633, 0x1F634, 0x1F637, 0x1F644, 0x1F914, 0x1F917, 0x1F44D,
            0x1F44E, 0x1F44C, 0x1F44F, 0x1F64F, 0x1F4AA, 0x1F44B, 0x2764, 0x1F494, 0x1F525, 0x2B50,
            0x1F389, 0x1F382, 0x1F381, 0x1F339, 0x1F31E, 0x1F308, 0x2615, 0x1F355};

    private final Context context;
    private final View rootView;
    private final EmojiconEditText editText;
    private final ImageView emojiButton;
    private PopupWindow popup;
    private KeyboardListener keyboardListener;
    private int keyboardIconId;
    private int smileyIconId;
    private boolean keyboardOpen;
    private int keyboardHeight;

    public EmojIconActions(Context context, View rootView, EmojiconEditText editText, ImageView emojiButton) {
        this.context = context;
        this.rootView = rootView;
        this.editText = editText;
        this.emojiButton = emojiButton;
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                checkKeyboard();
            }
        });
    }

    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, context.getResources().getDisplayMetrics());
    }

    private void checkKeyboard() {
        Rect visible = new Rect();
        rootView.getWindowVisibleDisplayFrame(visible);
        int hidden = rootView.getRootView().getHeight() - visible.bottom;
        boolean open = hidden > dp(100);
        if (open) {
            keyboardHeight = hidden;
        }
        if (open != keyboardOpen) {
            keyboardOpen = open;
            if (keyboardListener != null) {
                if (open) keyboardListener.onKeyboardOpen();
                else keyboardListener.onKeyboardClose();
            }
        }
    }

    public void setIconsIds(int keyboardIconId, int smileyIconId) {
        this.keyboardIconId = keyboardIconId;
        this.smileyIconId = smileyIconId;
    }

    /**
     * The flag is ignored and system emoji are always drawn, whereas the real library draws its
     * own bundled emoji images when the flag is false.
     */
    public void setUseSystemEmoji(boolean useSystemEmoji) {
        // the system emoji font is always used
    }

    public void setKeyboardListener(KeyboardListener listener) {
        this.keyboardListener = listener;
    }

    public void ShowEmojIcon() {
        if (popup != null && popup.isShowing()) {
            closeEmojIcon();
            editText.requestFocus();
            getInputMethodManager().showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
            return;
        }
        if (rootView.getWindowToken() == null) {
            return;
        }
        getInputMethodManager().hideSoftInputFromWindow(editText.getWindowToken(), 0);
        if (popup == null) {
            popup = createPopup();
        }
        popup.setHeight(keyboardHeight > 0 ? keyboardHeight : dp(250));
        popup.showAtLocation(rootView, Gravity.BOTTOM, 0, 0);
        setButtonIcon(keyboardIconId);
    }

    public void closeEmojIcon() {
        if (popup != null && popup.isShowing()) {
            popup.dismiss();
        }
        setButtonIcon(smileyIconId);
    }

    private void setButtonIcon(int resId) {
        if (resId != 0 && emojiButton != null) {
            emojiButton.setImageResource(resId);
        }
    }

    private InputMethodManager getInputMethodManager() {
        return (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    private PopupWindow createPopup() {
        final String[] emoji = new String[EMOJI.length];
        for (int i = 0; i < EMOJI.length; i++) {
            emoji[i] = new String(Character.toChars(EMOJI[i]));
        }
        GridView grid = new GridView(context);
        grid.setNumColumns(8);
        grid.setGravity(Gravity.CENTER);
        grid.setBackgroundColor(0xFFEEEEEE);
        grid.setAdapter(new ArrayAdapter<String>(context, 0, emoji) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView cell = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
                cell.setGravity(Gravity.CENTER);
                cell.setTextSize(TypedValue.COMPLEX_UNIT_SP, 26);
                cell.setPadding(0, dp(6), 0, dp(6));
                cell.setText(emoji[position]);
                return cell;
            }
        });
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                int start = Math.max(0, Math.min(editText.getSelectionStart(), editText.getSelectionEnd()));
                int end = Math.max(0, Math.max(editText.getSelectionStart(), editText.getSelectionEnd()));
                editText.getText().replace(start, end, emoji[position]);
            }
        });
        PopupWindow window = new PopupWindow(grid, ViewGroup.LayoutParams.MATCH_PARENT, dp(250), false);
        window.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                setButtonIcon(smileyIconId);
            }
        });
        return window;
    }
}
