package com.mivorio.dev335074.app381999;

/**
 * Answers a Player's probe of a live stream on the main thread.
 */
public interface PlayerListener {

    /**
     * @param content the text of the server's status page.
     * @param event   the status read from it.
     */
    void onInternetCheckSucceeded(String content, PlayerEvent event);

    /**
     * @param htmlPath the stream URL that was probed (the one given to execute), whose server gave
     *                 no status page that could be read.
     */
    void onInternetCheckFailed(String htmlPath, Exception exception);
}
