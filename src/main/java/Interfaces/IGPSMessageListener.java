package Interfaces;

public interface IGPSMessageListener
{
    public void notifyGPSMessage(byte selector, boolean correctGPSData, 
                                 double latitude, double longitude, float speed, float course,
                                 String time);
    
    public void stopGPSMessages();
    
    public void incorrectSource();
    
    public void connectionFailed();
}
