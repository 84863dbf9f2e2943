/*
 * Stores map image bytes keyed by layer and tile x, y, set up per map ID and edition.
 */
package Interfaces;

public interface IMapCache
{
    public boolean initialize(int mapID, int mapEdition);
    public byte[] getMapData(int mapLayer, int x, int y);
    public void putMapData(int mapLayer, int x, int y, byte[] imageData, int offset, int length);
    public void removeMapData(int mapLayer, int x, int y);
    public void uninitialize();
}
