/*
 * Downloads one blood glucose reading from a meter attached over a USB OTG serial link through the
 * FTDI D2xx driver, shows it, and hands it back to the calling activity as a result. connectDevice
 * opens the first FTDI device, retrying up to MAX_RETRY times, then starts OtgReadTask and sends
 * the echo request. The task polls the receive queue, appends each chunk to m_byteReceive and lets
 * makeFullData pick the next state from the packet length and first byte. Each reply handler
 * parses its packet and calls Otg_sendCommand for the next step, which stores m_device_state,
 * clears the buffer and writes the request, so the state, buffer and counters are shared by the UI
 * thread and the task. The loop stops on state 7, -1 or -2, and onPostExecute then shows the
 * results or reconnects.
 */
package kr.galsavo.m_teresa.device.i_sens;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.hardware.usb.UsbManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ftdi.j2xx.D2xxManager;
import com.ftdi.j2xx.FT_Device;

import java.text.DateFormat;
import java.util.Calendar;

import kr.galsavo.m_teresa.R;
import kr.galsavo.m_teresa.utils.StringUtil;

import org.apache.http.util.ByteArrayBuffer;

/***
 * 혈당측정기를 OTG케이블(FTDI)로 연결하여 자료 동기화 처리
 */
public class GlucoseUSBActivity extends Activity {

	private static final String TAG = GlucoseUSBActivity.class.getName();

	/**
	 * Request frames for protocol 1, indexed by DOWNLOAD_* command number; Otg_sendCommand takes
	 * an entry from here only for commands 1, 2, 4 and 5, because TIMESYNC and GETDATA build their
	 * own frames, so the null slots 0, 3 and 6 are not written from there.
	 */
	static final byte COMMAND_1[][] = 
	{
			null,
			{ (byte)0x80 },
			{ (byte)0x8B, 0x11, 0x20, 0x13, 0x24, 0x10, 0x2A },
			null,
			{ (byte)0x8B, 0x11, 0x20, 0x18, 0x26, 0x10, 0x22 },
			{ (byte)0x8B, 0x11, 0x20, 0x18, 0x28, 0x10, 0x22 },
			null 
	};
	
	/**
	 * Request frames used whenever the protocol flag is not 1, including flag 0 before the echo
	 * reply arrives; readDataCount sends GETSAVEPOINT only under protocol 1, so slot 5 is not
	 * reached through that path.
	 */
	static final byte COMMAND_2[][] = 
	{
        null,
        { (byte) 0x80  },
        { (byte) 0x02, 0x69, 0x53, 0x50, 0x63, 0x07, 0x52, 0x53, 0x4E, 0x42, (byte) 0xB1, 0x4C, 0x03 },
        null,
        { (byte) 0x02, 0x69, 0x53, 0x50, 0x63, 0x07, 0x4E, 0x43, 0x4F, 0x54, (byte) 0xBB, 0x7F, 0x03 },
        null,
	};
	
	/**
	 * Reply lengths in bytes; makeFullData compares the accumulated length against the REV3 values
	 * to know a whole reply has arrived, e.g. a data reply for 3 records must be 22 + 2 * 9 = 40
	 * bytes.
	 */
	static final int REV1_COUNT_SIZE = 6;
	static final int REV1_TIMESYNC_SIZE_SUCC = 17;
	static final int REV1_TIMESYNC_SIZE_FAIL = 3;
	static final int REV1_GLUCOSE_SIZE = 24;
	static final int REV1_FLAG1_SERIAL_SIZE = 24;
	static final int REV1_FLAG2_SERIAL_SIZE = 30;
	static final int REV3_TIMESYNC_SIZE = 19;
	static final int REV3_COUNT_SIZE = 15;
	static final int REV3_GLUCOSE_SIZE = 22;
	static final int REV3_SERIAL_SIZE = 27;
	static final int REV3_ERROR_SIZE = 13;
	
	/**
	 * Length of the echo reply, which starts with 0x80 and carries the protocol marker in bytes 1
	 * and 2.
	 */
	static final int ECHO_SIZE = 3;
	/**
	 * Upper bound on connection attempts; mRetryCount is reset to 0 only by the retry button.
	 */
	static final int MAX_RETRY = 30;

	/**
	 * State codes held in m_device_state; the read loop stops on -1, -2 or 7, and Otg_sendCommand
	 * writes a frame only for codes 1 to 6.
	 */
	static final int DOWNLOAD_ERROR = -1;
	static final int DOWNLOAD_EXCEPTION = -2;
	static final int DOWNLOAD_ECHO = 1;
	static final int DOWNLOAD_GETSN = 2;
	static final int DOWNLOAD_TIMESYNC = 3;
	static final int DOWNLOAD_GETCOUNT = 4;
	static final int DOWNLOAD_GETSAVEPOINT = 5;
	static final int DOWNLOAD_GETDATA = 6;
	static final int DOWNLOAD_COMPLETED = 7;
    /**
     * Default cap on the record count accepted by readDataCount; initDownload restores maxMemory
     * to it, and readSerialNum1 replaces it with 250, 500 or m_nMemory * 250.
     */
    static final int MAX_MEMORY = 1000;
    
    private D2xxManager d2xxManager = null;
    /**
     * Current FTDI handle; closeDevice nulls it, and the read task and setReadData copy it to a
     * local and stop when that copy is null.
     */
    private FT_Device ftDevice;
    private OtgReadTask mSyncTask;

    /**
     * Header byte inside the protocol 2/3 data request; readInitData changes it to 0x43 for
     * protocol 3, and initDownload does not reset it.
     */
    private byte gluHeader = 0x45;//혈당 수신 data header 정보 
    static final int READBUF_SIZE = 256;//버퍼 사이즈 
    /**
     * Scratch buffer for one driver read; doInBackground caps each read at READBUF_SIZE so the
     * read fits.
     */
    byte[] m_byteBuffer = new byte[READBUF_SIZE];
    /**
     * Collects the bytes of the current reply across reads until makeFullData sees a full packet;
     * Otg_sendCommand clears it before every request.
     */
    ByteArrayBuffer   m_byteReceive = null;
    
    int maxMemory = MAX_MEMORY;    
    Context mContext;
	ProgressBar mProgressbar; 

    TextView textSerialNum,textData,textDttm; 


    // OTG check
    int snFlag = 0;
    /**
     * Records already consumed; it is the start index sent in data requests, and
     * readTimeGlucoseDataExt sets it to the full count to end the download.
     */
    int nCount = 0; 
    int mRetryCount = 0;    //재시도 횟수
    private String serialNumber = null; //시리얼 번호 
    private int m_nProtocolFlag = 0;
    /**
     * Record count reported by the meter, capped at maxMemory; zero or less ends the download
     * without a data request.
     */
    private int m_nGlucoseCount = 0; 
    private int m_nMemory = 0;
    /**
     * Meter memory address for protocol 1 data requests, rebuilt from a base address plus nCount *
     * 8 on every request.
     */
    private short m_data_address = 0; 
    /**
     * Records asked for in the latest data request; makeFullData uses it for the expected reply
     * length and readTimeGlucoseDataExt for the record offset.
     */
    private int m_nReqMaxCnt = 1; 
    private int m_device_state = 0;
    /**
     * Indexed by the model number decoded in readSerialNum1 to build protocol 1 serial numbers.
     */
    private String[] model_code = {"CSP", "ISP", "GSP", "CNP", "NCP", "HDP", "ACP", 
            "NTP", "ECP", "AQP", "ITP", "CNM", "APP", "CLP", "DAP", "MDP", "CMP", "CVP" };
    /**
     * Letter chosen by the decoded version number modulo 26 in readSerialNum1.
     */
    private char[] program_ver = {'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J',
            'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z'};
    /**
     * Deadline checked by the read loop; it is set 3 s ahead when the task starts, 1 s ahead after
     * each chunk and 2 s ahead by timeOut.
     */
    private long mEndTimeMillis = 0;
    /**
     * Save point read by readSavePoint; OnRequestNextData uses it to size batches when the memory
     * is full.
     */
    private int m_nSavePoint = 0;
    private boolean m_bBrazilInjex = false;

    /**
     * -1 means no reading was parsed; sendData then returns -1 and onPostExecute shows -1.
     */
    private int lastData = -1;
    private String lastDttm="";

    //기기 분리 시 읽기 작업 중단 후 연결 종료
    BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Attach events are registered too but fall through; on detach the task is cancelled,
            // the last known serial number or the no-device message is shown, and the handle is
            // closed.
            if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                if (mSyncTask != null && !mSyncTask.isCancelled()) {
                    mSyncTask.cancel(true);
                }
                if (serialNumber == null) {
                    textSerialNum.setText(getResources().getString(R.string.msg_no_device));
                } else {
                    textSerialNum.setText(serialNumber);
                }
                closeDevice();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_glucose_ble_activity);
        mContext = this;
        // initLayout calls connectDevice, whose work is posted to the UI thread and so runs after
        // onCreate returns, by which time initOTG has set up d2xxManager and the receive buffer.
        initLayout();
        initOTG();
        setIntentFilter();
    }

    private void initLayout() {
    	findViewById(R.id.btn_search).setVisibility(View.GONE);
        textData = (TextView) findViewById(R.id.text_data);//혈당값 
        Typeface font = Typeface.createFromAsset(getApplicationContext().getAssets(), "DS-DIGII.TTF");
        textData.setTypeface(font);
        textDttm = (TextView) findViewById(R.id.text_dttm);//측정일시 
        textSerialNum = (TextView) findViewById(R.id.text_serial_num);//ID
        mProgressbar = (ProgressBar) findViewById(R.id.progressbar_glucose_ble);//검색중 progress
        // The connection starts as soon as the views are bound.
        connectDevice(); 
        //retry
        findViewById(R.id.btn_retry).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Gives a manual retry a fresh set of MAX_RETRY attempts.
				mRetryCount = 0; 
				textSerialNum.setText("");
				textData.setText("");
				textDttm.setText("");
				connectDevice(); 
			}
		});
        //get data from device. 
        final Intent intent = getIntent();
        findViewById(R.id.btn_get_data).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Passes the last reading, or -1 when there is none, back under result_data.
                intent.putExtra("result_data",sendData());
                intent.putExtra("data_type","glucose");
                setResult(RESULT_OK,intent);
                Log.d(TAG, "onClick: sendData() : "+sendData());
                finish(); 
            }
        });
        //cancel
        findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        
    }
    
    /** 데이터 전송 */
    private int sendData() {
        // A reading counts only when readTimeGlucoseDataExt has set both the value and its
        // timestamp.
        if(lastData==-1||StringUtil.isEmpty(lastDttm)){
            return -1;
        }
        return lastData;
    }
    
    private void setIntentFilter() {
        // The receiver stays registered until onDestroy unregisters it.
        IntentFilter filter = new IntentFilter();
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        registerReceiver(mUsbReceiver, filter);
    }

    public void initOTG() {
    	//otg 초기화
        m_byteBuffer = new byte[READBUF_SIZE];
        // The receive buffer starts at READBUF_SIZE capacity; appends beyond that grow it.
        m_byteReceive = new ByteArrayBuffer(READBUF_SIZE);
        //D2xxManager
        try {
            // Gets the driver manager used by openDevice to list and open devices.
            d2xxManager = D2xxManager.getInstance(this);
        } catch (D2xxManager.D2xxException ex) {
        }
    }

    public void initDownload() {
        //ftdi 초기화
        snFlag = 0;  
        nCount = 0; 
        serialNumber = null; 
        m_nProtocolFlag = 0;
        m_nGlucoseCount = 0; 
        m_nMemory = 0;
        m_data_address = 0; 
        m_nReqMaxCnt = 1; 
        m_device_state = 0;
        maxMemory = MAX_MEMORY;    
        mEndTimeMillis = 0;
        m_byteReceive.clear();
        m_bBrazilInjex = false;        
        m_nSavePoint = 0;
    }

    @Override
    public void onDestroy() {
        // The handle is closed before the receiver is unregistered.
        closeDevice();
        super.onDestroy();
        unregisterReceiver(mUsbReceiver);
    }
    
    // ftdi device 연결 
    public boolean openDevice() {
        // Drops the old handle reference; connectDevice has already called closeDevice before
        // this.
        ftDevice = null;
        initDownload(); 
        int devCount = 0;
        // Rescans attached FTDI devices; a count of zero returns false and connectDevice tries
        // again.
        devCount = d2xxManager.createDeviceInfoList(this);
        if (devCount > 0) {
            D2xxManager.FtDeviceInfoListNode[] deviceList = new D2xxManager.FtDeviceInfoListNode[devCount];

            d2xxManager.getDeviceInfoList(devCount, deviceList);

            // ftDevice was set to null above, so this branch is taken and the first listed device,
            // index 0, is opened.
            if (ftDevice == null) {
                ftDevice = d2xxManager.openByIndex(this, 0);
            } else {
            	// Please use synchronization of the thread. 
                synchronized (ftDevice) {
                    ftDevice = d2xxManager.openByIndex(this, 0);
                }
            }
            // Success needs both a handle and an open port.
            if (ftDevice!=null && ftDevice.isOpen()) {
                return true;
            }else {
                return false;
            }
        }
        return false; 
    }

    public void setConfig() {
    	//ftdi드라이버 셋팅
    	if (!ftDevice.isOpen()) {
            return;
        }
        // reset to UART mode for 232 devices
        ftDevice.setBitMode((byte) 0, D2xxManager.FT_BITMODE_RESET);
       ftDevice.setBaudRate(9600);
        ftDevice.setDataCharacteristics(D2xxManager.FT_DATA_BITS_8, D2xxManager.FT_STOP_BITS_1, D2xxManager.FT_PARITY_NONE);
        ftDevice.setFlowControl(D2xxManager.FT_FLOW_NONE, (byte) 0x0b, (byte) 0x0d);
        ftDevice.setLatencyTimer((byte) 16);
        ftDevice.purge((byte) (D2xxManager.FT_PURGE_TX | D2xxManager.FT_PURGE_RX));
        ftDevice.restartInTask();
    }
    
   //종료 
    public void closeDevice() {
        // Exceptions from close are printed and not rethrown, so callers such as onDestroy and the
        // detach receiver carry on.
        try {
            if (ftDevice != null) {
                if (ftDevice.isOpen()) {
                    ftDevice.close();
                }
                ftDevice = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    //검색 
    private void connectDevice() {
    	// The worker thread only posts to the UI thread, so each attempt, including its 200 ms
    	// sleep, runs on the UI thread.
    	new Thread(new Runnable() {
			@Override
			public void run() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Each failed open calls connectDevice again, so with no device it makes
						// 30 attempts with about 6 s of sleeps in all, then shows the no-device
						// message and hides the progress bar.
						if(mRetryCount < MAX_RETRY) {
							mProgressbar.setVisibility(View.VISIBLE);
							mRetryCount++; 
							//기기에 연결할때까지 재시도
							closeDevice(); 
							try { Thread.sleep(200); } catch(Exception e) { e.printStackTrace(); }
							if(openDevice()) {
								// Asks any earlier task to cancel before a new one is created.
								if(mSyncTask != null && !mSyncTask.isCancelled()) {
									mSyncTask.cancel(true); 
								}
								mSyncTask = new OtgReadTask(); mSyncTask.execute();
								// execute runs onPreExecute, and so setConfig with its purge,
								// before this echo write; initDownload set the protocol flag to 0,
								// so the COMMAND_2 entry is sent.
								Otg_sendCommand(DOWNLOAD_ECHO);
							}else {
								connectDevice(); 
							}
						}else {
							mProgressbar.setVisibility(View.GONE);
							textSerialNum.setText(getResources().getString(R.string.msg_no_device));
						}						
					}
				});
			}
		}).start();

    }
    
    public void    timeOut(){
        // Gives the next reply 2 s; while waiting in TIMESYNC under protocol 1 the count is
        // requested instead, otherwise the state becomes -2 and the read loop ends.
        mEndTimeMillis = System.currentTimeMillis() + 2000;
        if (m_device_state == 3 && m_nProtocolFlag == 1) {
        	Otg_sendCommand(DOWNLOAD_GETCOUNT);
        }else {
        	Otg_sendCommand(DOWNLOAD_EXCEPTION);
        }
    }

    public int makeFullData() {
    	//m_byteReceive 수신한 패킷 길이로 상태 처리 
        int nPacketSize = m_byteReceive.length();
        //first command
        int nCheckBuffer = m_byteReceive.byteAt(0) & 0xFF;
        // The echo reply is accepted only in ECHO state and only at exactly 3 bytes.
        if (nPacketSize == ECHO_SIZE && nCheckBuffer == 0x80 && m_device_state == DOWNLOAD_ECHO) {
            return readInitData();
        }else if (nCheckBuffer == 0x02 && m_nProtocolFlag >= 2) {
            // A 13-byte frame is an error reply; checkError turns TOUT, HEAD, SIZE or ECRC into
            // -2, otherwise handling goes on to the state checks.
            if (nPacketSize == REV3_ERROR_SIZE) {
            	if(!checkError()) {//ecrc, tout, head, size에 에러가 나면 -2
                    return DOWNLOAD_EXCEPTION; 
                }
            }
            if (m_device_state == DOWNLOAD_GETSN) {
                if( nPacketSize == REV3_SERIAL_SIZE){//시리얼 번호 정보가 맞는지 
                	return readSerialNum2();    
                }                 
            }
            else if (m_device_state == DOWNLOAD_TIMESYNC) {
                //success
            	if (nPacketSize == REV3_TIMESYNC_SIZE) {
	                    // Bytes 6 to 9 hold the reply code; a WTIM reply moves on to the count
	                    // request, any other 19-byte reply leaves the state at TIMESYNC until
	                    // timeOut.
	                    String str = new String(m_byteReceive.buffer()).substring(6, 10);
	                    if(str.equalsIgnoreCase("WTIM")){
	                    	return Otg_sendCommand(DOWNLOAD_GETCOUNT);
                    }
	            }                    
            }
            else if (m_device_state == DOWNLOAD_GETCOUNT) {
            	if (nPacketSize == REV3_COUNT_SIZE) {
            		return readDataCount();
                }
            }
            else if (m_device_state == DOWNLOAD_GETDATA) {
        		// Each record after the first adds 9 bytes, e.g. one record gives 22 bytes and 27
        		// records give 256.
        		if(nPacketSize == REV3_GLUCOSE_SIZE + (m_nReqMaxCnt-1) * 9) {
        			return readTimeGlucoseDataExt();
                }
            }
        }
        return m_device_state;
    }

    public boolean checkError() {
        boolean    bSuccess = false;
        int nErrorType = 0;
        // Bytes 6 to 9 are decoded with the default charset and compared ignoring case; only those
        // four codes count as errors.
        String str = new String(m_byteReceive.buffer()).substring(6, 10);
        if(str.equalsIgnoreCase("TOUT")){
            nErrorType = 1;
        } else if(str.equalsIgnoreCase("HEAD")){
            nErrorType = 2;
        } else if(str.equalsIgnoreCase("SIZE")){
            nErrorType = 3;
        } else if(str.equalsIgnoreCase("ECRC")){
            nErrorType = 4;
        }
        if(nErrorType > 0){
            //timesync error message
        } else{
            bSuccess = true;
        }
        return bSuccess;
    }

    public int readInitData() {
    	/** 처음 데이터 reading */
        if( m_byteReceive.byteAt(1) == 0x10 && m_byteReceive.byteAt(2) == 0x20){
            m_nProtocolFlag = 0x01;
        }else if( m_byteReceive.byteAt(1) == 0x1E && m_byteReceive.byteAt(2) == 0x2E){
            m_nProtocolFlag = 0x02;
        }else if( m_byteReceive.byteAt(1) == 0x1F && m_byteReceive.byteAt(2) == 0x2F){
            m_nProtocolFlag = 0x03;
            // Protocol 3 also changes the header byte used in data requests.
            gluHeader = 0x43;
        }
        m_nGlucoseCount = 0;
        // Otg_sendCommand has already stored GETSN as the state; the return value confirms it to
        // the read loop.
        Otg_sendCommand(DOWNLOAD_GETSN);
        return    DOWNLOAD_GETSN;
    }
    /** 시리얼 번호 읽어오기 */
    public int readSerialNum2() {        
        Log.d("--FTDI", "--readSerialNum2");
        // Characters 11 to 22 of the 27-byte reply form the 12-character serial number.
        serialNumber = (new String(m_byteReceive.buffer())).substring(11, 23);
        // The time sync request goes out before the C1/E4 check, which only sets m_bBrazilInjex.
        Otg_sendCommand(DOWNLOAD_TIMESYNC);        
        if(serialNumber.startsWith("C1") || serialNumber.startsWith("E4")) {
            m_bBrazilInjex = true; 
        }
        return DOWNLOAD_TIMESYNC;
    }
    /** 기기내 존재하는 데이터 개수 읽어오기 */
    public int readDataCount() {
        /** protocol version */
        Log.d("--FTDI", "--readDataCount");
        switch(m_nProtocolFlag){
            case 01:
                // Protocol 1 sends each byte as two bytes whose low nibbles carry it, high nibble
                // first, low byte in bytes 1-2 and high byte in 4-5; e.g. nibbles 1, 2, 0, 3 give
                // 0x0312 = 786.
                m_nGlucoseCount = (int) ((m_byteReceive.byteAt(1) & 0xF) << 4) + (m_byteReceive.byteAt(2) & 0xF)
                        + (int) ((m_byteReceive.byteAt(4) & 0xF) << 12) + (int) ((m_byteReceive.byteAt(5) & 0xF) << 8); 
                break;
            case 02 :
            case 03 :
                // Protocols 2 and 3 carry the count big-endian in bytes 10 and 11, e.g. 0x01, 0x2C
                // gives 300.
                m_nGlucoseCount = (m_byteReceive.byteAt(10) << 8) + (m_byteReceive.byteAt(11) & 0xFF);
                break;
            default :
                break;
        }
        Log.d("--FTDI", "--readDataCount"+m_nGlucoseCount);
        // With the default maxMemory, a meter reporting 1500 records is read as 1000.
        if(m_nGlucoseCount > maxMemory)
            m_nGlucoseCount = maxMemory;
        // No records means COMPLETED with nothing sent; otherwise protocol 1 asks for the save
        // point first and the others go straight to data.
        int nCommand = DOWNLOAD_COMPLETED;
        if(m_nGlucoseCount > 0){
            if (m_nProtocolFlag == 1) {
                nCommand = DOWNLOAD_GETSAVEPOINT;
            } else {
                nCommand = DOWNLOAD_GETDATA;
            }
            Otg_sendCommand(nCommand);
        }
        return nCommand;
    }
    
    /** data 처리 */
    public int readTimeGlucoseDataExt()
    {
        int year;
        int month;
        int day;
        int hour;
        int minute;
        int second;
        int nAddress;

        /** read received data*/
        if (m_nGlucoseCount > 0) {
            // The record starts at m_nReqMaxCnt * 9 + 1, e.g. byte 10 for one record: year since
            // 2000, month, day, hour, minute, second, then the value big-endian at offsets 7 and
            // 8.
            nAddress = (m_nReqMaxCnt * 9) +1;        
            year =  (char) m_byteReceive.byteAt(nAddress) + 2000;
            month = (char) m_byteReceive.byteAt(nAddress + 1);
            day =  (char) m_byteReceive.byteAt(nAddress + 2);
            hour =  (char) m_byteReceive.byteAt(nAddress + 3);
            minute =  (char) m_byteReceive.byteAt(nAddress + 4);
            second =  (char) m_byteReceive.byteAt(nAddress + 5);
            lastDttm = String.format("%04d-%02d-%02d %02d:%02d:%02d",year,month,day,hour,minute,second);
            lastData = ((int)(m_byteReceive.byteAt(nAddress + 7) & 0xff) << 8)
                     + ((int)(m_byteReceive.byteAt(nAddress + 8) & 0xff) );
            // Setting nCount to the full count and returning 7 ends the download after this single
            // data reply.
            nCount = m_nGlucoseCount; 
        }
        return 7; 
    }
    /** OTG device time을 tablet or Phone의 시간을 동기화 */
    public int Otg_doTimeSync() {
        // Uses the phone's local clock; the year is sent as years since 2000.
        Calendar   cal = Calendar.getInstance();
        byte bCurrYear = (byte)((cal.get(Calendar.YEAR) - 2000) & 0xFF);
        byte bCurrMonth = (byte)((cal.get(Calendar.MONTH) + 1) & 0xFF);
        byte bCurrDay = (byte)(cal.get(Calendar.DAY_OF_MONTH) & 0xFF);
        byte bCurrHour = (byte)(cal.get(Calendar.HOUR_OF_DAY) & 0xFF);
        byte bCurrMin = (byte)(cal.get(Calendar.MINUTE) & 0xFF);
        byte bCurrSec = (byte)(cal.get(Calendar.SECOND) & 0xFF);
        byte[] temp;
        if (m_nProtocolFlag == 01) {
            // Protocol 1 checksum is the XOR of the six time bytes.
            byte bChecksum = (byte)(bCurrYear ^ bCurrMonth ^ bCurrDay ^ bCurrHour ^ bCurrMin ^ bCurrSec);
            // Protocol 1 splits each byte into two bytes, 0x10 plus the high nibble and 0x20 plus
            // the low one; e.g. minute 45 (0x2D) becomes 0x12, 0x2D.
            temp = new byte[]{
                    (byte)0xB0,                                //wtim
                    (byte)(0x10 + (bCurrYear/16)),
                    (byte)(0x20 + (bCurrYear - (int)(bCurrYear/16) * 16)),
                    (byte)(0x10 + (bCurrMonth/16)),
                    (byte)(0x20 + (bCurrMonth - (int)(bCurrMonth/16) * 16)),
                    (byte)(0x10 + (bCurrDay/16)),
                    (byte)(0x20 + (bCurrDay - (int)(bCurrDay/16) * 16)),
                    (byte)(0x10 + (bCurrHour/16)),
                    (byte)(0x20 + (bCurrHour - (int)(bCurrHour/16) * 16)),
                    (byte)(0x10 + (bCurrMin/16)),
                    (byte)(0x20 + (bCurrMin - (int)(bCurrMin/16) * 16)),
                    (byte)(0x10 + (bCurrSec/16)),
                    (byte)(0x20 + (bCurrSec - (int)(bCurrSec/16) * 16)),
                    (byte)(0x10 + (bChecksum/16)),
                    (byte)(0x20 + (bChecksum - (int)(bChecksum/16) * 16))
            };
            onFTDIWrite(temp);
        } else if (m_nProtocolFlag >= 2) {
            // CRC-16 computed MSB first with initial 0xFFFF and polynomial 0x1021 over the whole
            // frame, trailing 0x03 included.
            int nCRC = 0xFFFF;
            int dwPolynomial = 0x1021;
            int nCRC1,nCRC2;
            
            int Buf_length;
            
            byte[] buf = new byte[]{
                        0x02, 0x69, 0x53, 0x50, 0x63,
                        0x0D, 0x57, 0x54, 0x49, 0x4d,
                        bCurrYear, bCurrMonth, bCurrDay, bCurrHour, bCurrMin, bCurrSec,        
                        0x03
                    };
            
            Buf_length = buf.length;
            for(int j=0; j<Buf_length; j++) {
                for(int i=0; i<8; i++) {
                     boolean bit = (((buf[j] >> (7-i)) & 1) == 1);
                     boolean c15 = ((nCRC >> 15 & 1) == 1);
                     nCRC <<= 1;
                     if(c15 ^ bit) nCRC ^= dwPolynomial;
                }
            }
            
            // Masking drops bits shifted above 16; the CRC is sent high byte first, placed before
            // the closing 0x03.
            nCRC &= 0xFFFF;
            nCRC1 = nCRC >> 8;
            nCRC2 = nCRC & 0xFF; 
            
           temp = new byte[]{
                    
                    (byte)0x02,  0x69,  0x53,  0x50,  0x63,
                    (byte)0x0D,0x57,  0x54,   0x49,  0x4D,
                    bCurrYear, bCurrMonth, bCurrDay, bCurrHour, bCurrMin, bCurrSec,        
                    (byte)nCRC1, (byte)nCRC2, 
                    (byte)0x03                
            };                
            onFTDIWrite(temp);
        }
        return    DOWNLOAD_TIMESYNC;
    }
    /** 다음 데이터 요청 (protocol 2, 3) */
    public void    OnRequestMaxNextData(){
        byte[] temp =null;
        if(m_nGlucoseCount > 0) {
            // Protocol 3 asks for one record per request; protocol 2 asks for up to 27, e.g. 40
            // remaining give 27 and 10 remaining give 10.
            int nRemainData = m_nGlucoseCount - nCount;
            if(m_nProtocolFlag == 0x03) {
                m_nReqMaxCnt = 1;
            }else {
                if(nRemainData >= 27)
                    m_nReqMaxCnt = 27;
                else
                    m_nReqMaxCnt = nRemainData;                                
            }
            // The start index is sent 1-based in two bytes, e.g. nCount 0 gives 0x00, 0x01.
            int nc1 = (nCount & 0xFF00) >> 8;                                
            int nc2 = (nCount & 0xFF) +1;
            
            byte[] buf = new byte[]{0x02,0x69,0x53,0x50,0x63,0x0A,0x47,0x4C,0x55,gluHeader,(byte)nc1,(byte)nc2,(byte)m_nReqMaxCnt,0x03,};        
            
            // Same CRC as the time sync frame: computed over the frame with 0x03, then inserted
            // before it.
            int nCRC = 0xFFFF;
            int dwPolynomial = 0x1021;
            int nCRC1,nCRC2;           
            int Buf_length;
            
            Buf_length = buf.length;
            for(int j=0; j<Buf_length; j++) {
                for(int i=0; i<8; i++) {
                     boolean bit = (((buf[j] >> (7-i)) & 1) == 1);
                     boolean c15 = ((nCRC >> 15 & 1) == 1);
                     nCRC <<= 1;
                     if(c15 ^ bit) nCRC ^= dwPolynomial;
                }
            }
            
            nCRC &= 0xFFFF;
            nCRC1 = nCRC >> 8;
            nCRC2 = nCRC & 0xFF;
            
             temp = new byte[]{
                    0x02,0x69,0x53,0x50,0x63,0x0A,0x47,0x4C,0x55,gluHeader,(byte)nc1,(byte)nc2,(byte)m_nReqMaxCnt,(byte)nCRC1, (byte)nCRC2, 
                    0x03,            
            };
            
            onFTDIWrite(temp);
        }
    }
    //다음 데이터 요청
    public void    OnRequestNextData() {
        // CVP meters are handled here even when the count is 0.
        if(serialNumber.startsWith("CVP") || m_nGlucoseCount > 0) {        
                                            
            // Records take 8 bytes of meter memory from base 0xCC00 when m_nMemory is 4, 0xC200
            // for B3A serials, else 0xE200; e.g. nCount 10 from 0xE200 gives 0xE250.
            if(m_nMemory == 4){
                m_data_address = (short) 0xCC00; 
            }else{
                if(serialNumber.startsWith("B3A"))
                    m_data_address = (short) 0xC200;
                else 
                      m_data_address = (short) 0xe200;
            }
            
            m_data_address += (nCount) * 8; //8 bytes/data
            
            /* 저장 위치(m_nSavePoint)를 기준으로 한 번에 요청할 데이터 개수 산출 (최대 10개) */
            if(serialNumber.startsWith("CVP")){
                int nRemainData;
                nRemainData = 1;
                m_nReqMaxCnt = 1;
            }
            else if(m_nGlucoseCount == maxMemory)
            {
                int nRemainData;
                if(m_nSavePoint > 0)
                {
                    nRemainData = maxMemory - m_nSavePoint;

                    if(nRemainData > nCount)
                    {
                        if(nRemainData - nCount < 10)
                            m_nReqMaxCnt = nRemainData - nCount;    
                        else
                            m_nReqMaxCnt = 10;            
                    }
                    else
                    {
                        if(m_nGlucoseCount - nCount <10)
                            m_nReqMaxCnt = m_nGlucoseCount - nCount;
                        else
                            m_nReqMaxCnt = 10;
                    }
                } else{
                    nRemainData = m_nGlucoseCount - nCount;
                    if(nRemainData < 10)
                        m_nReqMaxCnt = nRemainData;
                    else
                        m_nReqMaxCnt = 10;          
                }
            }else
            {
                int nRemainData;
                nRemainData = m_nGlucoseCount - nCount;            
                if(nRemainData < 10)
                    m_nReqMaxCnt = nRemainData;
                else
                    m_nReqMaxCnt = 10;
            }

            // The length is m_nReqMaxCnt * 8 bytes in nibble form, e.g. 10 records = 80 = 0x50
            // gives 0x15, 0x20; bytes 1 to 4 are placeholders.
            byte[] temp =
            {
                    (byte)0x8B, 0x1C,             //message header
                    (byte)0x2C, (byte)0x10, (byte)0x20,        //address (아래에서 m_data_address로 설정)
                    (byte)(0x10 + (m_nReqMaxCnt * 8)/16),
                    (byte)(0x20 + (m_nReqMaxCnt * 8)-(int) ((m_nReqMaxCnt * 8)/16) * 16)
            };
            // Writes the address one nibble per byte, alternating 0x10 and 0x20 prefixes; 0xE250
            // gives 0x1E, 0x22, 0x15, 0x20.
            temp[1] = (byte) ((int) ((m_data_address & 0xF000) >> 12) | 0x10);
            temp[2] = (byte) ((int) ((m_data_address & 0xF00) >> 8) | 0x20);
            temp[3] = (byte) ((int) ((m_data_address & 0xF0) >> 4) | 0x10);
            temp[4] = (byte) ((int) (m_data_address & 0xF) | 0x20);        
            onFTDIWrite(temp);
        }
    }
    /** 다음 데이터 start */
    private int Otg_getNextData(){
        // Protocol 1 reads raw memory addresses; the others use the indexed, CRC-checked request.
        if(m_nProtocolFlag == 1){
            OnRequestNextData();
        }else{
            OnRequestMaxNextData();
        }

        return DOWNLOAD_GETDATA;
    }
    //status of write message send
    public int Otg_sendCommand(int nCommand) {
        // The state is stored and the buffer cleared before writing, so the reply is collected
        // fresh for the new state; codes outside 1 to 6, such as -2 or 7, only change the state.
        m_device_state = nCommand;    
        m_byteReceive.clear();
        if((nCommand >= 1) && (nCommand <= 6)){            
            if(nCommand == DOWNLOAD_TIMESYNC){
                Otg_doTimeSync();
            }else if(nCommand == DOWNLOAD_GETDATA){
                Otg_getNextData();
            }else {
                if(m_nProtocolFlag == 1)        {
                    onFTDIWrite(COMMAND_1[nCommand]);
                }else {                    
                    onFTDIWrite(COMMAND_2[nCommand]);
                }
            }
        }
        
        return nCommand;
    }
    /** FT232L write */
    private void onFTDIWrite(byte[] aData) {
        try {
            // A failed write is only printed; the state machine then waits for the deadline and
            // timeOut.
            ftDevice.write(aData, aData.length);
        } catch (Exception e) {
            e.printStackTrace();
        }
        
    }
    /** FT232L read */
    public void setReadData(int mReadSize) {
        FT_Device device = ftDevice;
        if (device == null) {
            return;
        }
        // mReadSize comes from getQueueStatus capped at 256, so the read takes bytes already
        // waiting before they are appended.
        device.read(m_byteBuffer, mReadSize);// to read all COM port data at a time.
        m_byteReceive.append(m_byteBuffer, 0, mReadSize);
    }
    
    private int mReadSize = 0;
    /**
     * Progress denominator for CVP meters, whose reported count is not used there.
     */
    private int mCVPMaxMemory = 500; 

    /**
     * Background poller: checks the deadline, reads whatever is queued, runs makeFullData on the
     * whole buffer and publishes a progress value per state.
     */
    private class OtgReadTask extends AsyncTask<Void, Integer, Void> {
        @Override
        protected void onPreExecute() {
            // set ftdi attribute
            setConfig();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // A task cancelled before it starts does no reading.
            if (isCancelled()) {
                return null;
            }
            int readSize = -100;
            //1. time out 설정
            mEndTimeMillis = System.currentTimeMillis() + 3000;
            
            //완료(7), 오류(-1), 예외(-2) 상태가 될 때까지 수신
            while(m_device_state != -1 && m_device_state != -2 && m_device_state != 7) {
                // The deadline is checked before every poll, so a silent meter ends the loop
                // through timeOut.
                if(System.currentTimeMillis() > mEndTimeMillis )
                    timeOut();

                FT_Device device = ftDevice;
                if (device == null) {
                    m_device_state = DOWNLOAD_EXCEPTION;
                    return null;
                }
                synchronized (device) {
                    mReadSize = 0;
                    if(device != null) {
                        readSize = device.getQueueStatus();
                    }
                    // Each chunk pushes the deadline 1 s ahead and re-runs makeFullData on the
                    // whole accumulated buffer.
                    if (readSize > 0) {
                    	mReadSize = readSize;
                        if (mReadSize > READBUF_SIZE) {
                            mReadSize = READBUF_SIZE;
                        }
                        setReadData(mReadSize);
                        mEndTimeMillis = System.currentTimeMillis() + 1000; 
                        m_device_state = makeFullData();
                        
                        if (m_device_state == DOWNLOAD_ECHO) {
                            publishProgress(2); 
                        }else if (m_device_state == DOWNLOAD_GETSN){    
                            publishProgress(4); 
                        }else if (m_device_state == DOWNLOAD_TIMESYNC){
                            publishProgress(7); 
                        }else if (m_device_state == DOWNLOAD_GETCOUNT){
                            publishProgress(10); 
                        }else if (m_device_state == DOWNLOAD_GETSAVEPOINT){
                            publishProgress(12); 
                        }else if (m_device_state == DOWNLOAD_GETDATA){
                            // Data progress maps records read onto 10 to 70, e.g. 15 of 60 gives
                            // 25; CVP maps onto 10 to 40 against 500.
                            if(serialNumber.startsWith("CVP")) //CVP일때는 해당 처리
                                publishProgress((nCount * 30) / mCVPMaxMemory + 10); 
                            else
                            	publishProgress((nCount * 60) / m_nGlucoseCount + 10);
                        }else if (m_device_state == DOWNLOAD_EXCEPTION) {
                            //COM port error
                        } 
                    }
                }
            }
            return null;
        }
        
        @Override
        protected void onPostExecute(Void result) {
        	// No serial number means the handshake stopped early, so connectDevice runs again and
        	// the attempt counts against MAX_RETRY.
        	if(serialNumber == null) {
        		textSerialNum.setText(getResources().getString(R.string.msg_no_device));
        		connectDevice(); 
        	}else {
        		mProgressbar.setVisibility(View.GONE);
        		// Shows -1 when no reading was parsed.
        		textData.setText(String.valueOf(lastData));
        		textDttm.setText(lastDttm);
        		textSerialNum.setText(serialNumber);
        	}
        	
        }
    }    
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touch events on the activity itself are left unconsumed.
        return false;
    }
    
    public int readSavePoint()
    {
        Log.d("--FTDI", "--readSavePoint");
        //savepoint
        /*****************get Savepoint communication*********************/
        //[A]: e0 command,   [B~C]: entryIndex,   [D]:  byteCount        /
        /*****************get Savepoint communication*********************/
        m_nSavePoint = (int) ((m_byteReceive.byteAt(1) & 0xF) << 4) + (m_byteReceive.byteAt(2) & 0xF)
                     + (int) ((m_byteReceive.byteAt(4) & 0xF) << 12) + (int) ((m_byteReceive.byteAt(5) & 0xF) << 8);
                
        Otg_sendCommand(DOWNLOAD_GETDATA); 
        return DOWNLOAD_GETDATA;    
    }

    public int readTimeGlucoseData()
    {
        Log.d("--FTDI", "--readTimeGlucoseData");
        //read received data
        int nAddress;
        //CVP일때는 데이터 받아오는 부분 다시 처리
        if(serialNumber.startsWith("CVP")) {
            // For CVP, a reply whose first record is the 1F 2F marker ends the download.
            if( m_byteReceive.byteAt(1) ==  0x1F && m_byteReceive.byteAt(2) ==  0x2F){//EOM
                return DOWNLOAD_COMPLETED;
            }            
        }else if(m_nGlucoseCount <= nCount || m_byteReceive == null){
            return DOWNLOAD_COMPLETED;
        }
        
        Calendar gc = Calendar.getInstance();
        //END OF MEMORY(1f 2f) 항목은 건너뜀
        for(int i = 0; i < m_nReqMaxCnt; i ++)
        {
            // Records are 24 bytes apart; each field is a nibble pair at offsets 1-2, 4-5, 7-8 and
            // so on, every third byte skipped.
            nAddress = i * 24;
            // End-of-memory records are skipped but still counted in nCount.
            if(!(m_byteReceive.byteAt(nAddress + 1) == 0x1f && m_byteReceive.byteAt(nAddress + 2) == 0x2F))
            {
                CS_Data    item = new CS_Data();            
                char year = (char) ( ((int)(m_byteReceive.byteAt(nAddress + 1) &0xF) << 4) + (int)(m_byteReceive.byteAt(nAddress + 2)&0xF));
                char month = (char) (((int)(m_byteReceive.byteAt(nAddress + 4) &0xF) << 4) + (int)(m_byteReceive.byteAt(nAddress + 5) &0xF));
                char day = (char) (((int)(m_byteReceive.byteAt(nAddress + 7)&0xF) << 4) + (int)(m_byteReceive.byteAt(nAddress + 8)&0xF));
                char hour = (char) (((int)(m_byteReceive.byteAt(nAddress + 10)&0xF) << 4) + (int)(m_byteReceive.byteAt(nAddress + 11)&0xF));
                char minute = (char) (((int)(m_byteReceive.byteAt(nAddress + 13)&0xF) << 4) + (int)(m_byteReceive.byteAt(nAddress + 14)&0xF));
                char second = (char) ( ((int)(m_byteReceive.byteAt(nAddress + 16)&0xF) << 4) + (int)(m_byteReceive.byteAt(nAddress + 17)&0xF));
                //날짜 값이 범위를 벗어나면 무시
                if( month <= 12 &&  day <= 31 &&  hour <= 24 &&  minute <= 59 &&  second <= 59){
                    //set the date of measuring blood sugar
                    gc.set(2000 + year, month - 1, day, hour, minute, second);
                    
                    // Date and time are formatted with the device's locale settings.
                    DateFormat df = android.text.format.DateFormat.getDateFormat(this);
                    String strDate = df.format(gc.getTimeInMillis());
                    df = android.text.format.DateFormat.getTimeFormat(this);
                    strDate = strDate + " " + df.format(gc.getTimeInMillis());    
                    item.createDate = strDate;            
                    //read data
                    item.value = 
                            ((int)(m_byteReceive.byteAt(nAddress + 19)&0xF) << 4) + (int)(m_byteReceive.byteAt(nAddress + 20)&0xF)
                            + ((int)(m_byteReceive.byteAt(nAddress + 22)&0xF) << 12) + ((int)(m_byteReceive.byteAt(nAddress + 23)&0xF) << 8);
                    
                    // Strips a 10000, 20000 or 30000 offset from the value.
                    checkExtGlucoseData(item,false);
                }
            }
            nCount++;
        }
        
        //complete data
        if((m_nGlucoseCount <= nCount) && !serialNumber.startsWith("CVP"))
        {
            return DOWNLOAD_COMPLETED;                
        }
        //request next data
        else{
            Otg_sendCommand(DOWNLOAD_GETDATA);    
            return DOWNLOAD_GETDATA;
        }    
    }    
    //serial num 읽어오기 (protocol 1)
    public int readSerialNum1() {
        int    nSuccess = 3;
        //set serial number of received data

        if(((int)(m_byteReceive.byteAt(22)&0xF) << 4) + (int)(m_byteReceive.byteAt(23)&0xF) == 0)
        {            
            snFlag = 1;
                
            //version
            int temp_number[] = {0,0,0,0};
            // Each number takes 6 bytes, low byte at loop*6+1,+2 and high at +4,+5; [2] indexes
            // model_code, [3] picks the letter and [0] is the 5-digit sequence.
            for(int loop = 0; loop < 4; loop++)
                temp_number[loop] = ((int)(m_byteReceive.byteAt(loop*6 + 1)&0xF) * 16) + (int)(m_byteReceive.byteAt(loop*6 + 2)&0xF)
                                    + (int) ((((int)(m_byteReceive.byteAt(loop*6 + 4)&0xF) * 16) + (int)(m_byteReceive.byteAt(loop*6 + 5)&0xF)) * 256);
            
            if(temp_number[2] > 18)
                serialNumber = String.format("%c%c%c%02d%s%05d",
                                           (char) (((int)(m_byteReceive.byteAt(13)&0xF) <<4) + (int)(m_byteReceive.byteAt(14)&0xF)),
                                           (char) (((int)(m_byteReceive.byteAt(16)&0xF) <<4) + (int)(m_byteReceive.byteAt(17)&0xF)),
                                           (char) (((int)(m_byteReceive.byteAt(10)&0xF) <<4) + (int)(m_byteReceive.byteAt(11)&0xF)),
                                           (char) (((int)(m_byteReceive.byteAt(7)&0xF) <<4) + (int)(m_byteReceive.byteAt(8)&0xF)),
                                           program_ver[temp_number[3]%26],
                                           temp_number[0]);
            else if(temp_number[2] == 17)
                serialNumber = String.format("%s%02x%s%05d", model_code[temp_number[2]], temp_number[1], program_ver[temp_number[3]%26], temp_number[0]);            
            else
                serialNumber = String.format("%s%02d%s%05d", model_code[temp_number[2]], temp_number[1], program_ver[temp_number[3]%26], temp_number[0]);
            
            // Memory is 250 records, or 500 for model indexes 12, 13, 16 and 17.
            maxMemory = 250;
            if(temp_number[2] == 12 || temp_number[2] == 13 || temp_number[2] == 16 || temp_number[2] == 17)
                maxMemory = 500;
        }else
        {
            snFlag = 2;
            // m_nMemory counts 250-record banks; OnRequestNextData uses the value 4 to choose base
            // 0xCC00.
            m_nMemory = ((int)(m_byteReceive.byteAt(10)&0xF) << 4) + (int)(m_byteReceive.byteAt(11)&0xF);
            maxMemory = m_nMemory * 250;
            
            serialNumber = String.format("%c%c%c%03d%c%05d",                            
                                        (char) (((int)(m_byteReceive.byteAt(1)&0xF) <<4) + (int)(m_byteReceive.byteAt(2)&0xF)),
                                        (char) (((int)(m_byteReceive.byteAt(4)&0xF) <<4) + (int)(m_byteReceive.byteAt(5)&0xF)),
                                        (char) (((int)(m_byteReceive.byteAt(7)&0xF) <<4) + (int)(m_byteReceive.byteAt(8)&0xF)),
                                        (((int)( ((int)(m_byteReceive.byteAt(13)&0xF) <<4) + (int)(m_byteReceive.byteAt(14)&0xF))
                                          + (((int)(m_byteReceive.byteAt(16)&0xF) <<12) + ((int)(m_byteReceive.byteAt(17)&0xF) <<8)))),
                                        (char) (((int)(m_byteReceive.byteAt(19)&0xF) <<4) + (int)(m_byteReceive.byteAt(20)&0xF)),
                                        (int)( ((int)(m_byteReceive.byteAt(25)&0xF) <<4) + (int)(m_byteReceive.byteAt(26)&0xF)
                                        + (((int)(m_byteReceive.byteAt(28)&0xF) <<12) + ((int)(m_byteReceive.byteAt(29)&0xF) <<8)
                                          )));
        }
                
        //quick success
        if(serialNumber.startsWith("CVP")) {
            nSuccess = Otg_sendCommand(DOWNLOAD_GETDATA);        
        } else {
            nSuccess = Otg_sendCommand(DOWNLOAD_TIMESYNC);
        }
        return nSuccess;        
    }
    
    public boolean checkExtGlucoseData(CS_Data data, boolean isExtFlag) {
            // With isExtFlag a value above 40000 loses 40000 first; then at most one of 30000,
            // 20000 or 10000 is removed, e.g. 20120 becomes 120. The result is always true.
            if(isExtFlag) {
                if(data.value > 40000){
                    data.value -= 40000;
                }
            }            
            if(data.value > 30000){
                data.value -= 30000;
            } else if(data.value > 20000){
                data.value -= 20000;
            } else if(data.value > 10000){
                data.value -= 10000;
            } 

        return true;
    }
        
    public void     checkExtGlucoseData(CS_Data item, int ext, boolean isInjecxMeter){
        // A value of 128 or more loses 128; otherwise, when isInjecxMeter is false, readings of 1
        // or 10 set bit 0x4 in ext and 700 sets bit 0x8.
        if(ext >= 128) {
            ext -= 128;
        } else if(!isInjecxMeter) {
            if(item.value == 1 || item.value == 10){
                ext |= 0x4;
            }else if(item.value == 700){
                ext |= 0x8;
            }
        } 
    }

}
