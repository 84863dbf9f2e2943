/*
 * Receives request results and says whether a request's cookie still matters.
 */
package Interfaces;

public interface IDataHandler
{
    public void incomingData(boolean fromCache, int requestType, String rstring, byte[] rdata, int offset, int cookie);

    public boolean isCookieStillValid(int requestType, int cookie);
}
