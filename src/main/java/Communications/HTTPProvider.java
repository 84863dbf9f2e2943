/*
 * Runs HTTP requests one at a time on a background thread, taking them from a shared queue that
 * callers fill through addInQueue and wake with processQueue. For each request the thread first
 * asks the handler whether its cookie is still valid. Map-image requests then try the map cache;
 * any other request, or a cache miss, opens a connection, writes any body, reads the reply and
 * passes it to the handler. A timer turns external requests back on every DELAY_REQUESTS
 * milliseconds after delayRequests turns them off. initialize must run before anything is queued,
 * and uninitialize nulls the queue, which ends the thread's loops.
 */
package Communications;

import Interfaces.IDataHandler;
import Interfaces.IDataRequest;

import Main.CityGuideMIDlet;
import Main.Settings;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.AlertType;

public class HTTPProvider implements Runnable, IDataRequest
{
    
    private static int CONNECTION_OK                = 0;
    private static int CONNECTION_BROKEN_PROBKI     = 1;
    private static int CONNECTION_BROKEN_MAIL       = 2;
    
    /**
     * Milliseconds before the first timer tick and between later ticks, each of which sets
     * bRequestsAllowed back to true.
     */
    private static final int DELAY_REQUESTS = 5000;
    
    /**
     * Error state of the request in progress, reset before each one; only CONNECTION_BROKEN_PROBKI
     * leads to the no-connection message box.
     */
    private int                 connectionBroken  = CONNECTION_OK;
    
    // Запрос в обработке
    private RequestData         procRequestData = null;
    
    private CityGuideMIDlet     myMidlet = null;
    private Thread              threadIO = null;
    /**
     * Pending requests, head served first; null before initialize and after uninitialize, and
     * every public method and run treat null as stopped.
     */
    private Vector              requestsQueue = null;
    /**
     * Last ID handed out; addInQueue pre-increments it, so the first request gets 1.
     */
    private int                 currRequestID = 0;
    private HttpConnection      conn = null;
    private InputStream         is = null;
    private OutputStream        os = null;
    /**
     * Bytes sent plus declared response lengths; replies without a positive Content-Length are not
     * counted.
     */
    private long                traffic = 0;
    /**
     * Status text returned by getConnInfo: traffic in whole kilobytes, a stage label, or an
     * exception message.
     */
    private String              strConn = "";
    /**
     * Written by the timer thread and by delayRequests, read by the IO thread, with no lock around
     * it.
     */
    private boolean             bRequestsAllowed = true;
    private Timer               timerRequests = new Timer();
    
     // Класс данных о запрашиваемом ресурсе
    public class RequestData
    {
        public String   url;
        public boolean  bPost;
        public int      requestType;
        public byte[]   data;
        public IDataHandler  handler;
        public int      cookie;
        public int      requestID;
        
        public RequestData(String pUrl, boolean pPost, int rt, byte dt[], IDataHandler hndl, int ck, int reqID)
        {
            url = pUrl;
            bPost = pPost;
            requestType = rt;
            data = dt;
            handler = hndl;
            cookie = ck;
            requestID = reqID;
        }
        
        /**
         * Copies everything but url and bPost, so the copy has a null url, which run replaces with
         * the DataURL application property, and bPost false, meaning GET.
         */
        public RequestData(RequestData source)
        {
            requestType = source.requestType;
            data = source.data;
            handler = source.handler;
            cookie = source.cookie;
            requestID = source.requestID;
        }
    }
    
    /**
     *
     * @param midlet - CityGuideMIDlet 
     */
    public HTTPProvider(CityGuideMIDlet midlet)
    {
        myMidlet = midlet;
    }

    /**
     * Must be called before queuing, since addInQueue returns -1 until requestsQueue exists; the
     * timer's first tick comes DELAY_REQUESTS after this call.
     */
    public synchronized void initialize()
    {
        requestsQueue = new Vector();
        
        threadIO = new Thread(this);
        threadIO.start();
        timerRequests.scheduleAtFixedRate(new TimerRequestsDelay(this), DELAY_REQUESTS, DELAY_REQUESTS);
        
        System.gc();
    }
    
    /**
     * Returns the new request ID for removeFromQueue, or -1 if not initialized or the queue
     * already holds more than Settings.MAX_HTTP_QUEUE entries; the check is strict, so the queue
     * can reach the limit plus one.
     */
    public synchronized int addInQueue(boolean inTop, boolean post, String pUrl, int rt, byte pData[], IDataHandler hndl, int ck)
    {
        // Корректность
        if (requestsQueue == null) return -1;
        
        // Ограничение
        int qSize = requestsQueue.size();
        if (qSize > Settings.MAX_HTTP_QUEUE) return -1;
        
        // Добавляем как первый
        if (qSize != 0 && inTop)
        {
            // Заносим в очередь
            RequestData dta = new RequestData(pUrl, post, rt, pData, hndl, ck, ++currRequestID);
            // inTop puts the request at the head so run takes it next; on an empty queue both
            // branches give the same result.
            requestsQueue.insertElementAt(dta, 0);
            return currRequestID;
        }
        
        // Добавляем как последний
        RequestData dta = new RequestData(pUrl, post, rt, pData, hndl, ck, ++currRequestID);
        // Adding does not notify the IO thread; a thread waiting on an empty queue only picks this
        // up after processQueue.
        requestsQueue.addElement(dta);

        return currRequestID;
      
    }

    /**
     * Removes only the first entry with this ID and does nothing to a request run has already
     * taken, since that one is no longer in the queue.
     */
    public synchronized void removeFromQueue(int requestID)
    {
        // Корректность
        if (requestsQueue == null) return;
        
        int qSize = requestsQueue.size();
        for (int i = 0; i < qSize; i++)
        {
            RequestData rqd = (RequestData)requestsQueue.elementAt(i);
            if (rqd.requestID == requestID)
            {
                requestsQueue.removeElementAt(i);
                return;
            }
        }
    }

    /**
     * Checks the request being processed as well as the queued ones, so a cookie counts as
     * requested until run clears procRequestData after finishing it.
     */
    public synchronized boolean isCookieRequested(int ck)
    {
        // Корректность
        if (requestsQueue == null) return false;
        
        // Проверяем текущий
        if (procRequestData != null)
        {
            if (procRequestData.cookie == ck) return true;
        }
        
        // Иначе ищем в очереди
        int qSize = requestsQueue.size();
        for (int i = 0; i < qSize; i++)
        {
            RequestData rqd = (RequestData)requestsQueue.elementAt(i);
            if (rqd.cookie == ck) return true;
        }
        
        return false;
    }

    public synchronized void cleanQueue()
    {
        // Корректность
        if (requestsQueue == null) return;
        
        // Чистим
        requestsQueue.removeAllElements();
    }

    /**
     * Drops every queued request and blocks network access until the next timer tick, at most
     * DELAY_REQUESTS later; map images can still come from the cache meanwhile.
     */
    public void delayRequests()
    {
        cleanQueue();
        bRequestsAllowed = false;
    }
    
    /**
     * Nulling the queue under the lock and notifying wakes a waiting run so its loops see null and
     * end; any streams and connection left open by the current request are closed too, and run
     * checks for a null queue after getResponseCode and in its error handler, so it then leaves
     * without the message box.
     */
    public synchronized void uninitialize()
    {
        // Обнуляем внутренние переменные
	// Это приведет и x прекращению работы функции run
	// после оповещения нити
        requestsQueue = null;
        notify();
        timerRequests.cancel();

        // Уничтожаем не закрытые подключения (если были)
        try { procRequestData = null; if (is != null) is.close(); if (os != null) os.close(); if (conn != null) conn.close(); }
        catch (Exception e) { }
    }
    
    /**
     * Wakes run if it is waiting on an empty queue; while run is busy this has no effect, since
     * run rechecks the queue itself.
     */
    public synchronized void processQueue()
    {
        // Оповещаем нить о новых пришедших данных
        notify();
    }
    
    public String getConnInfo()
    {
        return strConn;
    }

    
    public void run()
    {
        // Пока существует очередь
	while (requestsQueue != null)
	{
            // Ожидаем оповещения о готовности обработки, если очередь пуста
            synchronized(this)
            {
                // Waits only when the queue is empty; the null check covers uninitialize having
                // run since the loop test, and any wake-up just leads back to the queue checks.
                if (requestsQueue != null && requestsQueue.size() == 0)
                    try{wait();}catch(Exception e){}
            }

            // Смотрим очередь
            while (requestsQueue != null && requestsQueue.size() != 0)
            {
                // Очищаем ошибки
                connectionBroken = CONNECTION_OK;
                
                // Извлекаем данные из очереди для обработки
                synchronized(this)
                {
                    // Cleared first so that if nothing is taken, procRequestData stays null and
                    // the break below ends this pass.
                    procRequestData = null;
                    try
                    { 
                        // Traffic shown in whole kilobytes, truncated: 2500 bytes gives "2kb".
                        int kbs = (int)(traffic / 1000.0);
                        strConn = Integer.toString(kbs)+"kb";
                        if (requestsQueue.size() > 0)
                        {
                            // The head is taken and removed under the lock, so callers adding or
                            // removing never see it half-handled; a handler that reports the
                            // cookie invalid makes the continue skip the request with no network
                            // access.
                            procRequestData = (RequestData)requestsQueue.firstElement();
                            requestsQueue.removeElementAt(0);
                        }
                    }
                    catch(Exception e){}

                    // Следует ли обрабатывать (если есть обработчик запроса)
                    if (procRequestData != null)
                    {
                        // Если есть обработчик, проверяем им актуальность запроса
                        if (procRequestData.handler != null)
                            if (procRequestData.handler.isCookieStillValid(procRequestData.requestType, procRequestData.cookie) == false)
                                continue;
                    }
                    else
                        break;
                }
                
	    	try
		{
                    // Кидаем запрос на URL
                    String surl = procRequestData.url;
                    // A null url, as from the copy constructor, falls back to the DataURL
                    // application property.
                    if (surl == null) surl = myMidlet.getAppProperty("DataURL");
                    
                    // Пробуем подгрузить изображение карты из кэша
                    if (procRequestData.requestType == CGJS_REQ_TYPE_MAP_IMAGE)
                    {
                        // The cookie packs the tile: x in bits 0-11, y in bits 12-23, z in bits
                        // 24-27; for example 0x0300500A gives x 10, y 5, z 3.
                        int x = procRequestData.cookie & 0x00000fff;
                        int y = (procRequestData.cookie >> 12) & 0x00000fff;
                        int z = (procRequestData.cookie >> 24) & 0x0000000f;
                
                        byte[] imgBuffer = myMidlet.mapCache.getMapData(z, x, y);
                        // On a cache hit the handler gets the bytes with fromCache true and no
                        // connection is opened; when requests are blocked, a miss or any other
                        // request is dropped, not requeued.
                        if (imgBuffer != null)
                        {
                                if (procRequestData.handler != null)
                                    procRequestData.handler.incomingData(true, procRequestData.requestType, null, imgBuffer, 12, procRequestData.cookie);

                                procRequestData = null;   

                                continue;
                        }
                    }
                        
                    // Разрешены ли внешние запросы
                    if (bRequestsAllowed == false) continue;
                    
                    // Очищаем переменные
                    conn = null; is = null; os = null;
                    
                    // Создаем подключение
                    conn = (HttpConnection)Connector.open(surl);

                    // Выбираем POST или GET
                    String met = procRequestData.bPost ? "POST" : "GET";
                    conn.setRequestMethod(met);

                    // Проверяем есть ли данные для передачи
                    if (procRequestData.data != null && procRequestData.data.length != 0)
                    {
                        // Получаем поток исходящих данных
                        os = conn.openOutputStream();
                    
                        // Запись
                        strConn = "T";
                        // The body is written only when present and non-empty, and its length is
                        // added to traffic.
                        os.write(procRequestData.data); 
                        traffic += procRequestData.data.length;
                    }

                    int kbs = (int)(traffic / 1000.0);
                    strConn = Integer.toString(kbs)+"kb";
                    strConn = "Загр.";
                
                    // Получение кода результата
                    int code = conn.getResponseCode();
                    
                    // Если сняли очередь уходим (происходит на мобиле при закрытии
                    // cityGuide
                    if (requestsQueue == null) break;

                    // Если код не ОК приведет к исключению
                    if (code != HttpConnection.HTTP_OK) throw(new Exception("E:"+code));

                    // Получаем поток принимаемых данных
                    is = conn.openInputStream();
                    
                    // Извлекаем тип данных передачи
                    conn.getType();
                    
                    // Only one of rdata and strdata is filled: bytes when the server gives a
                    // positive length, text otherwise.
                    byte[] rdata = null;
                    String strdata = null;
                    
                    // Извлекаем установленную длину контента
                    int ctl = (int)conn.getLength();
                    // A known length is read in full into rdata; an early end of stream throws
                    // E:EOF, so a partial buffer is never passed on.
                    if (ctl > 0)
                    {
                        // Указываем что съели контент
                        traffic += ctl;
                        
                        int offset = 0;
                        int resultlength = 0;
                        rdata = new byte[ctl];
                        
                        // Читаем данные
                        while (offset != ctl && resultlength != -1)
                        {
                            resultlength = is.read(rdata, offset, ctl - offset);
                            if (resultlength == -1) throw(new Exception("E:EOF"));
                            offset += resultlength;
                        }            
                    }
                    else
                    {
                        // Читаем данные в ответ
                        StringBuffer bfr = new StringBuffer(256);
                        int ch;
                        // Without a length, each byte up to end of stream becomes one char with no
                        // charset decoding, and these bytes are not added to traffic.
                        while ( (ch = is.read()) != -1)
                            bfr.append((char) ch);
                    
                        strdata = bfr.toString();
                    }
                    
                    kbs = (int)(traffic / 1000.0);
                    strConn = Integer.toString(kbs)+"kb";

                    // Вызываем обработчик
                    if (procRequestData.handler != null)
                        procRequestData.handler.incomingData(false, procRequestData.requestType, strdata, rdata, 8, procRequestData.cookie);

                    System.gc();
		} 
                catch (Exception e)
		{
                    // The exception message becomes the status text; a 404 reply, for example,
                    // gives "E:404" from the non-OK check above.
                    strConn = e.getMessage();
                    System.gc();
                    
                    // Если сняли очередь уходим
                    if (requestsQueue == null) break;

                    // Сопоставляем тип запроса и ошибку доступа
                    connectionBroken = CONNECTION_BROKEN_PROBKI;
                    // Every failed request counts as a lost server connection except mail stat and
                    // banner requests, which are marked separately and show no message.
                    switch (procRequestData.requestType)
                    {
                        case IDataRequest.CGJS_REQ_TYPE_MAIL_STAT:
                        case IDataRequest.CGJS_REQ_TYPE_MAIL_BANER:
                            connectionBroken = CONNECTION_BROKEN_MAIL;
                            break;
                    }
		}
                try
		{
                    
                    synchronized(this)
                    {
                        // Cleared under the lock so isCookieRequested stops reporting this cookie
                        // once the request has finished or failed.
                        procRequestData = null;
                    }

                    // Закрываем входящие и исходящие данные
                    if (is != null) is.close(); if (os != null) os.close(); if (conn != null) conn.close();
                    myMidlet.mapDisplay.StartSplashDrawSupport();
		} 
                catch (Exception e)
		{
		}
                
                // Проверяем на ошибки и типы запросов ошибок
                if (connectionBroken == CONNECTION_BROKEN_PROBKI)
                    myMidlet.messageBox.show
                    (
                       myMidlet.mapDisplay, myMidlet, "Нет связи с сервером. Закрыть приложение?", 
                       CityGuideMIDlet.CONFIRM_NO_HTTP_CONNECTION_PROBKI, AlertType.ERROR, 0
                     );
                
            }
        }
    }
    
    // Периодически снова разрешает внешние запросы
    private static class TimerRequestsDelay extends TimerTask
    {
        private final HTTPProvider owner;
        private TimerRequestsDelay(HTTPProvider owner)
        {
            this.owner = owner;
        }
        /**
         * Runs on the Timer thread every DELAY_REQUESTS milliseconds and re-enables requests
         * whether or not delayRequests was called.
         */
        public void run() 
        {
            owner.bRequestsAllowed = true;
        }
    }
}
