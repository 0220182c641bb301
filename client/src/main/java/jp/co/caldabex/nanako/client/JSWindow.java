package jp.co.caldabex.nanako.client;

import java.applet.Applet;
import java.applet.AppletContext;

import netscape.javascript.JSException;
import netscape.javascript.JSObject;

/**
 * Stands in for JSObject.getWindow(Applet), which left the JDK together with the browser
 * plug-in. The program that hosts the applet hands the page's window over: its AppletContext
 * implements JSWindow.Host (as the plug-in's context once did for JSObject).
 */
public final class JSWindow {
    /**
     * Implemented by the AppletContext of a host that can reach the page's JavaScript.
     */
    public interface Host {
        /**
         * @param applet    the applet asking
         * @return          the JavaScript window object of the page holding the applet
         */
        JSObject getWindow(Applet applet);
    }

    /**
     * Only the static getWindow is used, so no instances are made.
     */
    private JSWindow() {
    }

    /**
     * JavaScriptのwindowオブジェクトを取得
     * @param applet    ページ上のアプレット
     * @return          windowオブジェクト
     * @throws JSException  ホストがwindowを渡さない場合
     */
    public static JSObject getWindow(Applet applet) throws JSException {
        AppletContext context = applet.getAppletContext();
        // A null context or one without Host fails instanceof and reaches the throw.
        if (context instanceof Host) {
            JSObject win = ((Host)context).getWindow(applet);
            // A host that returns null is treated the same as no host.
            if (win != null) return win;
        }
        throw new JSException("No JavaScript window for the applet.");
    }
}
