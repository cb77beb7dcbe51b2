/*
 * Called by MapViewManager after the shown map has changed; oldModel is null the first time.
 */
package org.zendedex.features.map;

public interface IMapSelectionListener {
    void afterMapChange(MapModel oldModel, MapModel newModel);
}
