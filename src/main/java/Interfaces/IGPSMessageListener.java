/*
 * Callback for GPS fixes with quality, warning flag, position, course, speed and time, plus stop
 * and failure events.
 */
package Interfaces;

public interface IGPSMessageListener
{
    public void notifyGPSMessage(byte quality, boolean warning, 
                                 double lon, double lat, float course, float speed,
                                 String time);
    
    public void stopGPSMessages();
    
    public void incorrectSource();
    
    public void connectionFailed();
}
