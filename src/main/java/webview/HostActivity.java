package webview;

/**
 * The activity that hosts the web view and answers its clients.
 */
public interface HostActivity {
}
