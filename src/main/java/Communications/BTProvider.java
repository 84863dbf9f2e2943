package Communications;

import Main.CityGuideMIDlet;
import Main.GPSManager;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.lcdui.AlertType;

/**
 * Finds nearby Bluetooth devices, then asks each one for a serial-port service. The search thread
 * blocks in wait(), and the discovery callbacks wake it with notify() on this object.
 */
public class BTProvider implements DiscoveryListener
{

	// Местный интерфейс
	CityGuideMIDlet myMidlet = null;
	/**
	 * Shared by the search thread, the timeout timer and cancelSearch. Each search phase stops as
	 * soon as it sees a value other than OK.
	 */
	int retCode = OK;// ERR_XXX
	public static final int OK=0;
	public static final int ERR_BLUETOOTH=-1;
	public static final int ERR_SEARCH=-2;
	public static final int ERR_ABORTED=-3;
	public static final int ERR_EMPTY_RESULT=-4;
	public static final int ERR_TIMEOUT=-5;

	Timer timerSearch =null;
	private final int SEARCH_TIMEOUT = 40000; // 40 секунд
	class timerTaskSearch extends TimerTask
	{
		public void run()
		{
			checkSearchTimeout();
		}
	}

	// Переменные для поиска
	DiscoveryAgent discoveryAgent;
	private int inquiryReturnCode;
	private UUID[] uuidGpsSet = new UUID[1];
	private int[] transIDs;
	Hashtable deviceTable = new Hashtable();
	private Vector servRecords = new Vector();

	// Thread
	private Thread threadSearch = null;
	private Thread threadConnection = null;

	// Состояния поиска GPS
	int stateSearch = STATE_NO_SEARCH;
	private static final int STATE_NO_SEARCH = 0;
	private static final int STATE_SEARCH_DEVICE = 1;
	private static final int STATE_SEARCH_SERVICE = 2;
    boolean bInDevicesSearch=false;


	public BTProvider(CityGuideMIDlet myMidlet)
	{
		this.myMidlet = myMidlet;
		// Only devices that advertise this service get a connection URL in getConnectionURL.
		uuidGpsSet[0] = new UUID(0x1101); // UUID Serial Port
	}

    public boolean IsDevicesInSearch()
    {
        return bInDevicesSearch;
    }

	public void SearchBTDevices()
	{

		// Если уже идет поиск!
		if (threadSearch != null && threadSearch.isAlive())
		{
			return;
		}
		
		// Запускаем нити для БТ поиска
		threadSearch = new Thread()
		{
			public void run()
			{
				try
				{
                    bInDevicesSearch=true;

					LocalDevice localDevice = LocalDevice.getLocalDevice();
					discoveryAgent = localDevice.getDiscoveryAgent();
					if (discoveryAgent == null)
						throw new Exception();
					stateSearch = STATE_SEARCH_DEVICE;
					searchDevices();// Поиск устройств
					stateSearch = STATE_NO_SEARCH;
					if (retCode != OK)
						throw new Exception();
					stateSearch = STATE_SEARCH_SERVICE;
					searchServices(); // Поиск сервисов найденных устройств
					stateSearch = STATE_NO_SEARCH;
					if (retCode != OK)
						throw new Exception();
				}
				catch (Exception e)
				{
					if(retCode==OK)
						retCode=ERR_SEARCH;// Если не устновили, что ошибка было
				}

				// timerSearch is set before the thread starts, so it is non-null here. Cancelling
				// it stops a timeout from firing after the search has ended.
				timerSearch.cancel();

				if (deviceTable.size() != 0)
				{
                    // Заполняем список
                    myMidlet.gpsManager.deviceList.deleteAll();
					Enumeration deviceNames = deviceTable.keys();
					while (deviceNames.hasMoreElements())
					{
					    String name=(String) deviceNames.nextElement() ;
                        myMidlet.gpsManager.deviceList.append(name, null);
					}

                    // With a single device, the connection starts directly only if a serial-port
                    // record was found for it. Otherwise control falls through to the error
                    // message.
                    if(myMidlet.gpsManager.deviceList.size()==1)
                    {
                        // Только один - коннектимся, если у него есть сервис последовательного порта!
                        String name=myMidlet.gpsManager.deviceList.getString(0);
                        String URL=getConnectionURL(name);
                        if (URL != null)
                        {
                            myMidlet.gpsManager.MakeBTConnection(name, URL);
                            bInDevicesSearch=false;
                            return;
                        }
                    }
                    // Если более одного GPS приемника найдено
                    else if (myMidlet.gpsManager.deviceList.size() > 0)
                    {
                        myMidlet.SwitchDisplayable(null, myMidlet.gpsManager.deviceList);
                        bInDevicesSearch=false;
                        return;
                    }

				}
				
				// Ошибка при поиске!
				String errText = "Ошбка поиска GPS. Включите Bluetooth.";
				switch (retCode)
				{
					// Отменено пользователем или по таймауту.
					case ERR_ABORTED:
					case ERR_TIMEOUT:
						errText = "BT GPS поиск остановлен";
						break;
					case OK:
					// Устройств не найдено поскольку по результатам поиска список девайсов пуст
					case ERR_EMPTY_RESULT:
						errText = "Не обнаружено BT GPS";
						break;
				}

                bInDevicesSearch=false;


                myMidlet.gpsManager.incorrectSource();
                myMidlet.gpsManager.messageBox.show(myMidlet.gpsManager, myMidlet.gpsManager, errText, GPSManager.MESS_BOX_SEARCH_ERR, AlertType.WARNING, 0);
				
			}
		};
		// These must run before start(). The thread cancels timerSearch when it finishes, and a
		// leftover non-OK code would make the new search fail.
		retCode = OK;
		timerSearch = new Timer();
		timerSearch.schedule(new timerTaskSearch(), SEARCH_TIMEOUT);
		threadSearch.start();
	}
	

	/**
	 * Returns null if the name was not discovered or if no service record from that device was
	 * found. The first matching record is used.
	 */
	public String getConnectionURL(String deviceName)
	{

		// Проверка: такое устройство нами обнаружено?
		if (!deviceTable.containsKey(deviceName))
			return null;

		// Нужный нам девайс
		RemoteDevice remoteDevice = (RemoteDevice) deviceTable.get(deviceName);

		// Список сервисов
		int size = servRecords.size();
		for (int i = 0; i < size; i++)
		{
			ServiceRecord servRecord = (ServiceRecord) servRecords.elementAt(i);
			if (servRecord.getHostDevice().equals(remoteDevice))
			{
				// Requests a URL with no authentication or encryption, and without requiring this
				// side to be master.
				String url = servRecord.getConnectionURL(ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false);
				return url;// Нашли нужный сервис!
			}
		}
		return null;

	}
	
	// Проверка на Timeout
	private void checkConnectionTimeout()
	{
		if (threadConnection != null && threadConnection.isAlive())
		{
			threadConnection.interrupt();
			retCode = ERR_TIMEOUT;
			synchronized (BTProvider.this)
			{
				this.notify();
			}
		}
	}

	/**
	 * Run by timerSearch 40 s after the search starts. It can take the monitor while the search
	 * thread sits in a synchronized method, because wait() releases it. retCode is set before the
	 * monitor is given back, so the woken thread sees ERR_TIMEOUT.
	 */
	private void checkSearchTimeout()
	{
		if (threadSearch != null && threadSearch.isAlive())
		{

			// В зависимости от текущего состояния поиска (девайсы/сервисы) требуется свой код для остановки поиска.
			synchronized (BTProvider.this)
			{
				switch (stateSearch)
				{
					case STATE_SEARCH_DEVICE:
						discoveryAgent.cancelInquiry(BTProvider.this);
						break;
					case STATE_SEARCH_SERVICE:
						for (int i = 0; i < transIDs.length; i++)
						{
							discoveryAgent.cancelServiceSearch(transIDs[i]);
						}
					default:
						break;
				}
				retCode = ERR_TIMEOUT;
			}
		}
	}

	// Отменить поиск
	public void cancelSearch()
	{
		if (threadSearch != null && threadSearch.isAlive())
		{

			// В зависимости от текущего состояния поиска (девайсы/сервисы) требуется свой код для остановки поиска.
			synchronized (BTProvider.this)
			{
				switch (stateSearch)
				{
					case STATE_SEARCH_DEVICE:
						discoveryAgent.cancelInquiry(BTProvider.this);
						break;
					case STATE_SEARCH_SERVICE:
						for (int i = 0; i < transIDs.length; i++)
						{
							discoveryAgent.cancelServiceSearch(transIDs[i]);
						}
					default:
						break;
				}
				retCode = ERR_ABORTED;
			}
		}
	}

	/**
	 * Must be synchronized so that wait() owns the monitor. It returns once inquiryCompleted
	 * notifies, which also happens after cancelInquiry.
	 */
	final synchronized void searchDevices()
	{

		deviceTable.clear();

		try
		{
			discoveryAgent.startInquiry(DiscoveryAgent.GIAC, this);
		}
		catch (BluetoothStateException e)
		{
			retCode = ERR_SEARCH;
			return;
		}

		try
		{
			wait();
		}
		catch (Exception e)
		{
			retCode = ERR_SEARCH;
			return;
		}
		// An error recorded by the timer or by cancelSearch overrides the inquiry's own completion
		// reason.
		if (retCode != OK)
			return;

		// Сообщение при Ret коде = окончание поиска
		switch (inquiryReturnCode)
		{
			case DiscoveryListener.INQUIRY_COMPLETED:
				if (deviceTable.size() == 0)
				{
					retCode = ERR_EMPTY_RESULT;
					return;
				}
				else
				{
				    retCode = OK;
					return;
				}
			case DiscoveryListener.INQUIRY_TERMINATED:
				retCode = ERR_ABORTED;
				return;
			case DiscoveryListener.INQUIRY_ERROR:
			default:
				retCode = ERR_SEARCH;
				return;
		}

	}

	// Поиск сервисов для поиска нужного нам формата URL
	final synchronized void searchServices()
	{
		servRecords.removeAllElements();
		// One transaction per found device. The array is used both to cancel the searches and to
		// tell when all of them have completed.
		transIDs = new int[deviceTable.size()];
		int i = 0;
		Enumeration elements = deviceTable.elements();
		while (elements.hasMoreElements())
		{
			RemoteDevice nextDevice = (RemoteDevice) elements.nextElement();
			int transID = 0;
			try
			{
				// A null attribute set requests only the default service attributes.
				transID = discoveryAgent.searchServices(null, uuidGpsSet, nextDevice, this);
			}
			catch (BluetoothStateException e)
			{
				retCode = ERR_SEARCH;
				return;
			}
			transIDs[i++] = transID;
		}
		try
		{
			wait();
		}
		catch (InterruptedException e)
		{
			retCode = ERR_ABORTED;
			return;
		}
		if (retCode != OK)
			return;
		if (servRecords.size() == 0)
		{
			retCode = ERR_EMPTY_RESULT;
		}
		else
		{
			retCode = OK;
		}
	}

	// This method is invoked when a device is discovered.
	public void deviceDiscovered(RemoteDevice remoteDevice, DeviceClass deviceClass)
	{

		//1.Если уже такой tabledevice в списке добавленных - то ничего не делаем
		if (deviceTable.contains(remoteDevice))
			return;

		// 2. Телефоны не рассматриваем
		if (deviceClass.getMajorDeviceClass() == 0x200)
			return;

		// Устройство cellular or laptop - то не рассматриваем
		int device = deviceClass.getMinorDeviceClass();
		// This minor-class check applies under every major class, not only phones. Any device with
		// minor class 0x04 or 0x0C is skipped.
		if (device == 0x0C || device == 0x04)
			return;
			
		// Получим friendly name дальнейшего использования в списке
		String deviceName;
		try
		{
			// false uses the cached name instead of querying the device again. Devices whose name
			// cannot be read are left out.
			deviceName = remoteDevice.getFriendlyName(false);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			return;
		}
		// Keyed by friendly name, so a second device with the same name replaces the first. The
		// duplicate check above uses contains(), which compares values, that is, the RemoteDevice
		// itself.
		deviceTable.put(deviceName, remoteDevice);

	}

	// This method is invoked when an inquiry is completed.
	public void inquiryCompleted(int reason)
	{
		// Устанавливаем причину завершения Поиска Устройств
		inquiryReturnCode = reason;
		// The reason is stored before notifying, so the search thread can read it once it regains
		// the monitor.
		synchronized (this)
		{
			notify();
		}
	}

	// This method is invoked when services are discovered.
	public void servicesDiscovered(int trID, ServiceRecord[] serviceRecord)
	{
		// Vector methods are synchronized, so records can be added from the callback thread
		// without holding this object's monitor.
		for (int i = 0; i < serviceRecord.length; i++)
		{
			servRecords.addElement(serviceRecord[i]);
		}
	}

	// This method is invoked when a service search is completed.
	public synchronized void serviceSearchCompleted(int trID, int respCode)
	{
		// Marks the finished transaction as -1, and an unknown trID changes nothing. The search
		// thread is woken only when every entry is -1.
		int index = 0;
		while ((index < transIDs.length) && (transIDs[index] != trID))
			index++;
		if (index < transIDs.length)
			transIDs[index] = -1;
		for (int ii = 0; ii < transIDs.length; ii++)
		{
			if (transIDs[ii] != -1)
				return;
		}
		synchronized (this)
		{
			notify();
		}
	}

	/**
	 * Returns null if the local device is unavailable or any exception occurs.
	 */
	public String getAddress()
	{
		LocalDevice localDevice = null;
		try
		{
			localDevice = LocalDevice.getLocalDevice();
			if (localDevice == null)
				return null;
			return localDevice.getBluetoothAddress();
		}
		catch (Exception e)
		{
			return null;
		}
	}

}
