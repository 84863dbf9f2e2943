package Interfaces;

public interface IMapCache
{
    public boolean initialize(int mapCacheSize, int pageBufSize);
    public byte[] getMapData(int mapCacheIndex, int x, int y);
    public void putMapData(int mapCacheIndex, int x, int y, byte[] imageData, int imageSize, int NetTransferDelay);
    public void removeMapData(int gamma, int x, int y);
    public void uninitialize();
}
