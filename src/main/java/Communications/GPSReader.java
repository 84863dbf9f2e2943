package Communications;

import Interfaces.IGPSMessageListener;

import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.io.CommConnection;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

/**
 * Reads NMEA sentences from a Bluetooth or serial stream on its own thread, or produces synthetic
 * readings in emulator mode. A watchdog timer disconnects when data stops arriving.
 */
public class GPSReader implements Runnable
{

	static final int READ_BUFFER_SIZE = 512;
	/**
	 * The LF that usually follows the CR is not '$', so the scan for the next sentence start skips
	 * it.
	 */
	static final int LINE_DELIMITER = 13; // сообщения NMEA заканчиваются символом CR
	static final int LINE_START = '$';

	public static final byte NOT_DEF_CONNECTION = 0;
	public static final byte EMULATOR_CONNECTION = 1;
	public static final byte BT_CONNECTION = 2;
	public static final byte COMM_CONNECTION = 3;

	// текущее состояние GPS
	private byte gpsQuality;
	private boolean gpsWarning;
	private double gpsLon;
	private double gpsLat;
	private float gpsCourse;
	private float gpsSpeed;
    
	private Thread gpsThread;

    // Таймер для работы задачи проверки активности соединения...
    private Timer workingTimer;


	//***************************************************************************************************************
	//**** Режим эмуляции!
	private static final int EMULATOR_DELAY = 1000; // 1 сек задержка на запуск эмуляции
	private static final int EMULATOR_RATE = 500; // пол-секунды

	// Таймаут Протокола в тиках линии приема
	private static final int TICK_INTERVAL = 700;
	private static final int TICKS_INTERRUPT_READ = 10; // 7 секунд
	private static final int TICKS_INTERRUPT_CONNECT = 10; // 7 секунд
	/**
	 * Counts down once per watchdog tick and is reset by every received byte. At -1 the check
	 * never fires, because it triggers only when the count passes exactly through 0.
	 */
	private int ticksNumber = -1;
	private boolean isWaiting = false;
	private boolean isDisconnected = false;

    /**
     * Starting from 10, the count reaches 0 after ten silent ticks and fires on the eleventh. The
     * link is therefore dropped after about 7 to 7.7 s without data.
     */
    void checkCommunicationDelay()
    {

		// Уменьшим кол-во тиков без приема данных
		if (ticksNumber-- == 0)// Изначально = кол-во тиков для связи
		{

			// Если не по ошибке отключено
			if (!isDisconnected)
			{
				gpsMessageListener.incorrectSource();
			}
			disconnectGPS();

		}

    }

	//******
	private char[] readBuff = new char[READ_BUFFER_SIZE];

	private GPSTokenizer gpsTokenizer = new GPSTokenizer();
	private IGPSMessageListener gpsMessageListener;

	private CommConnection commConnection = null;
	private StreamConnection streamConnection = null;
	private InputStream inputStream = null;
	private byte typeConnection;
	private String urlToConnect;

	//******************************************************************************************
	//****              ЭМУЛЯЦИЯ ****************************************************
	//******************************************************************************************

	private Timer emulatingTimer = null;// Если не null то GPS наинает эмуляцию

	private boolean bEmulator = false;

	private byte gpsQualityEmulator = 1;
	private boolean gpsWarningEmulator = false;
	private double gpsLonEmulator;
	private double gpsLatEmulator;
	private float gpsCourseEmulator = 0;
	private float gpsSpeedEmulator = 0;
	private double gpsLonEmulatorDlt = 0.0003;
	private double gpsLatEmulatorDlt = 0.0003;
	private float gpsCourseEmulatorDlt = 3;
	private float gpsSpeedEmulatorDlt = 0.1F;
	
	// Маски принятых сообщений: данные отдаются, когда получены и GPRMC, и GPGGA
	private static final int MASK_GPRMC=0x01;
	private static final int MASK_GPGGA=0x02;
	/**
	 * One bit per sentence type. A reading is reported only when both GPRMC and GPGGA have arrived
	 * since the last report, and then the mask is cleared.
	 */
	private int maskGpsSent=0x00;

	public GPSReader(IGPSMessageListener gpsMessageListener)
	{
		this.gpsMessageListener = gpsMessageListener;
	}

	public boolean commSupported()
	{
		String[] l = getListCommPorts();
		return l != null && l.length > 0;
	}

	/**
	 * Splits the comma-separated microedition.commports property; for example, "COM1,COM2" gives
	 * {"COM1", "COM2"}. Returns null when the property is absent.
	 */
	public String[] getListCommPorts()
	{
		Vector v = new Vector();
		String p = System.getProperty("microedition.commports");
		if (p == null)
			return null;

		for (int j; (j = p.indexOf(',')) != -1; p = p.substring(j + 1))
			v.addElement(p.substring(0, j).trim());
		v.addElement(p);

		String[] result = new String[v.size()];
		for (int k = 0; k < result.length; k++)
		{
			result[k] = (String) v.elementAt(k);
		}
		return result;
	}

	public boolean isEmulating()
	{
		return bEmulator;
	}

	public void setEmulatorMode()
	{
		bEmulator = true;
	}

	public boolean isConnected()
	{
		// A connection attempt still in progress counts as not connected.
		return inputStream != null || emulatingTimer != null;
	}

	/**
	 * Reports the current values first, then steps them. Every 0.5 s the position moves 0.0003
	 * degrees in both axes, the course turns 3 degrees and the speed grows by 0.1.
	 */
	private void emulateGPSEvents()
	{

		gpsMessageListener.notifyGPSMessage(gpsQualityEmulator, gpsWarningEmulator, gpsLonEmulator, gpsLatEmulator, gpsCourseEmulator, gpsSpeedEmulator, null);

		gpsLonEmulator += gpsLonEmulatorDlt;
		gpsLatEmulator += gpsLatEmulatorDlt;
		gpsCourseEmulator += gpsCourseEmulatorDlt;
		gpsSpeedEmulator += gpsSpeedEmulatorDlt;

	}

	/**
	 * In emulator mode only the emulation timer runs, with no reading thread or watchdog. A real
	 * connection replaces any earlier watchdog before it starts a new reading thread.
	 */
	public void connectGPS(byte connectionType, String URL)
	{

		if (!bEmulator)
		{

            // Таймер задачи проверки активности соединения с GPS (прежний - останавливаем)
            if (workingTimer != null)
                workingTimer.cancel();
            workingTimer = new Timer();// Запущен до отключения!
            workingTimer.schedule(new WorkingTask(this), TICK_INTERVAL, TICK_INTERVAL);

			// установим поля
			this.typeConnection = connectionType;
			this.urlToConnect = URL;
			// и запускаем
			gpsThread = new Thread(this);
			gpsThread.start();

		}
		else
		{

			// Параметры GPS при эмуляции
			gpsLonEmulator = 30.231510; // долгота
			gpsLatEmulator = 59.945408; // широта
			gpsCourseEmulator = 0; // курс относительно севера (0-360 градусов)
			gpsSpeedEmulator = 10;

			// инициализация таймера
			emulatingTimer = new Timer();
			// The first synthetic reading arrives after 1 s, then one every 0.5 s.
			emulatingTimer.schedule(new emulatingTask(this), EMULATOR_DELAY, EMULATOR_RATE);

		}

	}

	private static class emulatingTask extends TimerTask
	{
		private final GPSReader gpsReader;

		private emulatingTask(GPSReader gpsReader)
		{
			this.gpsReader = gpsReader;
		}

		public void run()
		{
			gpsReader.emulateGPSEvents();
		}
	}

	private static class WorkingTask extends TimerTask
	{
		private final GPSReader gpsReader;

		private WorkingTask(GPSReader gpsReader)
		{
			this.gpsReader = gpsReader;
		}

		public void run()
		{
			gpsReader.checkCommunicationDelay();
		}
	}

	/**
	 * The flag is set first so a watchdog tick racing this call does not also report
	 * incorrectSource. The method can be called repeatedly, since each resource is nulled after
	 * closing and close errors are ignored. Clearing inputStream ends the reading loop in run.
	 */
	public void disconnectGPS()
	{

        // Флаг отключения от GPSStream
        isDisconnected = true;

        // Таймер проверки активности соединения больше не нужен
        if (workingTimer != null)
            workingTimer.cancel();

		if (emulatingTimer != null)
			emulatingTimer.cancel();
        emulatingTimer=null;

		try
		{
			if (inputStream != null)
				inputStream.close();
		}
		catch (Exception e)
		{
		}
		inputStream = null;

		try
		{
			if (streamConnection != null)
				streamConnection.close();
			if (commConnection != null)
				commConnection.close();
		}
		catch (Exception e)
		{
		}
		streamConnection = null;
		commConnection = null;

		if(gpsMessageListener!=null)
		gpsMessageListener.stopGPSMessages();
	}

	/**
	 * If no reading thread was started, the NullPointerException is caught and ignored.
	 */
	public void Kill()
	{
		try
		{
			gpsThread.interrupt();
		}
		catch (Exception e)
		{
			return;
		}
	}

	public void run()
	{

		// Пробуем подключиться
		try
		{

			// The watchdog counts from the start of the connection attempt, not only once data
			// flows.
			ticksNumber = TICKS_INTERRUPT_CONNECT;

			switch (typeConnection)
			{

				case BT_CONNECTION:
				{
					// подключаемся саму
					if (streamConnection != null)
						streamConnection.close();
					streamConnection = null;
					streamConnection = (StreamConnection) Connector.open(urlToConnect);
					// подключение не удалось
					if (streamConnection == null)
					{
						gpsMessageListener.incorrectSource();
						return;
					}
					inputStream = streamConnection.openInputStream();
					// подключение не удалось
					if (inputStream == null)
					{
						gpsMessageListener.incorrectSource();
						return;
					}
					break;
				}

				case COMM_CONNECTION:
				{
					// 4800 baud is the NMEA 0183 rate; for example, port "COM1" gives
					// "comm:COM1;baudrate=4800".
					commConnection = (CommConnection) Connector.open("comm:" + urlToConnect + ";baudrate=4800");
					// подключение не удалось
					if (commConnection == null)
					{
						gpsMessageListener.incorrectSource();
						return;
					}
					// получим inputstream
					inputStream = commConnection.openInputStream();
					// подключение не удалось
					if (inputStream == null)
					{
						gpsMessageListener.incorrectSource();
						return;
					}
					break;
				}
			}
			
			// Negative quality values are status markers for the listener, not reading qualities:
			// -2 here, and -1 after the first two bytes.
			byte IS_GPS_CONNECTED=-2;
            
			// Оповестим о том что началось соединение с GPS
			gpsMessageListener.notifyGPSMessage(IS_GPS_CONNECTED, true,0,0,0,0, null);

			// Reset again because opening the connection may have used up part of the countdown.
			ticksNumber = TICKS_INTERRUPT_CONNECT;
			isDisconnected = false; // переводим в активное состояние

        }
        catch (Exception e)
		{
			gpsMessageListener.incorrectSource();
			// Оповестим о том что нет соединения
			if( typeConnection==BT_CONNECTION)
			{
                gpsMessageListener.connectionFailed();
			}
			return;
		}

		// дадим небольшую передышку...
		try
		{
			// Two bytes are read and discarded. The -1 marker is sent only if both reads return
			// without an exception.
			inputStream.read();
			inputStream.read();
			
			//ошибка связи=0xFF в тяжелом случае!?
			byte IS_GPS_CONNECTION_FAIL=-1;
			gpsMessageListener.notifyGPSMessage(IS_GPS_CONNECTION_FAIL, true,0,0,0,0, null);
			
		}
		catch (Exception e)
		{
		}

		// теперь читаем из потока
		while (inputStream != null)
		{

            try
			{

                int b;
				int ii = 0;
                // Bytes before '$' are dropped, and each one resets the watchdog. End of stream
                // disconnects, which leaves inputStream null and ends the outer loop after one
                // failed parse of "$".
                while (( b = inputStream.read()) != LINE_START)
				{
					// Конец потока - GPS закрыл соединение
					if (b == -1)
					{
						disconnectGPS();
						break;
					}
					ticksNumber = TICKS_INTERRUPT_CONNECT;
					
					// Caps the skip at 513 bytes, so a stream with no '$' still returns to the
					// loop condition.
					if (ii++ >= READ_BUFFER_SIZE)
					{
						break;
					}
				}

				int iRead = 0;
                readBuff[iRead++] = '$';
				// Stops at CR or when 512 chars are buffered. The rest of an overlong line is
				// dropped by the next scan for '$'.
				while (inputStream!=null
						   && (b = inputStream.read()) != LINE_DELIMITER
						   && iRead < READ_BUFFER_SIZE)
				{
					ticksNumber = TICKS_INTERRUPT_CONNECT;
					
					readBuff[iRead++] = (char) b;	
				}

				String strMessage = new String(readBuff, 0, iRead);

				// Распарсим строку
				if(parseGpsString(strMessage))
				{
				
                    // Оповестим о том что прочитали очередное правильное GPS сообщение
                    this.gpsMessageListener.notifyGPSMessage(gpsQuality, gpsWarning, gpsLon, gpsLat,
								gpsCourse, gpsSpeed, null);

                    ticksNumber=TICKS_INTERRUPT_CONNECT;
                    
					// Ждем следующего сообщения
					synchronized (this)
					{
						try
						{
							// Pauses up to 700 ms after each reported reading; bytes that arrive
							// meanwhile stay in the stream.
							wait(TICK_INTERVAL);
						}
						catch (Exception e)
						{
						}
					}
				}

			}
			catch (Exception e)
			{
			}

		}

		disconnectGPS();

	}

	/**
	 * Returns true only when this sentence completes a GPRMC and GPGGA pair. A sentence with too
	 * few fields throws in the tokenizer and returns false before its mask bit is set.
	 */
	private boolean parseGpsString(String NMEARecord)
	{

		gpsTokenizer.Init(NMEARecord);

		try
		{

			// первый токен - название протокола NMEA сообщения
			String nmeaProtocolName = gpsTokenizer.next();

			// если это GPRMC, разбираем его
			if (nmeaProtocolName.equals("$GPRMC"))
			{

				// второй токен
				gpsTokenizer.next();

				// третий токен - состояние GPS
				String s = gpsTokenizer.next();
				gpsWarning = "V".equals(s);

				// четвертый - широта
				gpsLat = convLat(gpsTokenizer.next());

				// пятый пропускаем, шестой - долгота
				gpsTokenizer.next();
				// The hemisphere fields are skipped and no sign is applied.
				gpsLon = convLon(gpsTokenizer.next());

				// седьмой пропускаем, восьмой - скорость в узлах, переводим в км/ч
				gpsTokenizer.next();
				// One knot is 1.852 km/h, so 10 knots gives 18.52 km/h.
				gpsSpeed = 1.852f * convFloat(gpsTokenizer.next());

				// девятый - курс относительно севера
				gpsCourse = convFloat(gpsTokenizer.next());

				//Для принятого GPRMC отмечаем этот сигнал в масках
				maskGpsSent|=MASK_GPRMC;
				// For example, GPRMC then GPGGA: the first leaves the mask at 0x01 and returns
				// false; the second makes it 0x03, returns true and clears it. Position, course
				// and speed come from the latest GPRMC, and quality from the latest GPGGA.
				if(maskGpsSent!=(MASK_GPGGA|MASK_GPRMC))return false;
				else
					maskGpsSent=0; //Сброс маски отправки...

			}
			else if (nmeaProtocolName.equals("$GPGGA"))
			{
				
				// второй токен - пропускаем
				gpsTokenizer.next();
				// третий - широта - пропускаем
				gpsTokenizer.next();
				// четвертый - тоже пропускаем
				gpsTokenizer.next();
				// пятый - долгота - пропускаем
				gpsTokenizer.next();
				// шестой - тоже пропускаем
				gpsTokenizer.next();
				// седьмой-само-качество GPS сэмпла
				gpsQuality = (byte) convInteger(gpsTokenizer.next());

				maskGpsSent|=MASK_GPGGA;
				if(maskGpsSent!=(MASK_GPGGA|MASK_GPRMC))return false;
				else
					maskGpsSent=0; //Сброс маски отправки...
				
			}
			else
			{
				return false;
			}

		}
		catch (Exception e)
		{
			return false;

		}
		
		return true;

	}


	/**
	 * Unparsable or empty text yields 0 instead of an error, and the same holds for convFloat.
	 */
	private int convInteger(String str)
	{

		int result = 0;

		try
		{
			result = Integer.parseInt(str);
		}
		catch (Exception e)
		{
		}

		return result;

	}

	private double convDouble(String str)
	{

		double result = 0.0D;

		try
		{
			result = Double.parseDouble(str);
		}
		catch (Exception e)
		{
		}

		return result;

	}

	private float convFloat(String str)
	{

		float result = 0.0F;

		try
		{
			result = Float.parseFloat(str);
		}
		catch (Exception e)
		{
		}

		return result;

	}

	private static final double NORTH_MINUTES_COEFF = 0.016666666667;

	/**
	 * Expects ddmm.mmmm; "5956.7245" gives 59 + 56.7245/60 = 59.945408. Malformed input yields 0.
	 */
	private double convLat(String str) //s - северная широта
	{

		double result = 0.0D;

		try
		{
			String degrees = str.substring(0, 2);
			String minutes = str.substring(2);
			result = Double.parseDouble(degrees) + NORTH_MINUTES_COEFF * Double.parseDouble(minutes);
		}
		catch (Exception e)
		{
		}

		return result;

	}

	private static final double EAST_MINUTES_COEFF = 0.016666666667;

	/**
	 * Expects dddmm.mmmm with three degree digits; "03013.8906" gives 30 + 13.8906/60 = 30.23151.
	 */
	private double convLon(String str) //e - восточная долгота
	{

		double result = 0.0D;

		try
		{
			String degrees = str.substring(0, 3);
			String minutes = str.substring(3);
			result = Double.parseDouble(degrees) + EAST_MINUTES_COEFF * Double.parseDouble(minutes);
		}
		catch (Exception e)
		{
		}

		return result;

	}


}
