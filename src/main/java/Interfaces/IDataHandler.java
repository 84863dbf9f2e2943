package Interfaces;

public interface IDataHandler
{
    public void incomingData(boolean fromCache, int requestType, String rstring, byte[] rdata, int errCode, int ck);

    public boolean isCookieStillValid(int requestType, int ck);
}
