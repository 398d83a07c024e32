/*
 * Exposes rich-text formatting toggles to JavaScript in a WebView. Each annotated method forwards
 * its flags unchanged to the EntryEdit given at construction.
 */
package com.talteria.android;

import android.webkit.JavascriptInterface;

public class WebAppInterface {
    /**
     * Editor that receives every toggle; it is fixed for the life of the bridge.
     */
    EntryEdit mEntryEdit;

    WebAppInterface(EntryEdit e) {
        mEntryEdit = e;
    }

    @JavascriptInterface
    public void toggleBold(boolean tobold){
        mEntryEdit.toggleBold(tobold);
    }

    @JavascriptInterface
    public void toggleItalic(boolean toitalic){
        mEntryEdit.toggleItalic(toitalic);
    }

    @JavascriptInterface
    public void toggleUnderline(boolean tounderline){
        mEntryEdit.toggleUnderline(tounderline);
    }

    @JavascriptInterface
    public void toggleStrikethrough(boolean tostrikethrough){
        mEntryEdit.toggleStrikethrough(tostrikethrough);
    }

    @JavascriptInterface
    public void toggleAlignment(boolean left, boolean center){
        // The two flags go to toggleAligment as they stand.
        mEntryEdit.toggleAligment(left, center);
    }

    @JavascriptInterface
    public void toggleBulletList(boolean toggle){
        mEntryEdit.toggleBulletList(toggle);
    }

    @JavascriptInterface
    public void toggleNumberList(boolean toggle){
        mEntryEdit.toggleNumberList(toggle);
    }
}
