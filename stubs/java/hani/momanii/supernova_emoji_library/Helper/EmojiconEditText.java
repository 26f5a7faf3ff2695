/*
 * Stand-in for hani.momanii.supernova_emoji_library.Helper.EmojiconEditText (SuperNova-Emoji
 * library, not served): an EditText for text with emoji. Emoji are shown by the system emoji font,
 * so it is a plain AppCompatEditText. API given: the (Context, AttributeSet) View constructor.
 */
package hani.momanii.supernova_emoji_library.Helper;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;

/**
 * A plain text field here, whereas the real one draws emoji as the library's own images.
 */
public class EmojiconEditText extends AppCompatEditText {

    public EmojiconEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
