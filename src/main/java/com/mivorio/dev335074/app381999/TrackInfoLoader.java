package com.mivorio.dev335074.app381999;

/**
 * A running track info lookup (Player, AssetInfoTask or StreamMetadataTask), as a screen holds it
 * to stop it when the dialog goes away. AsyncTask's own cancel(boolean) answers it.
 */
public interface TrackInfoLoader {

    boolean cancel(boolean mayInterruptIfRunning);
}
