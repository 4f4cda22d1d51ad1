/*
 * Keeps a live list of local hardware devices and their sensors, and can stream a snapshot of them
 * to TCP clients. vInit counts the CPUs, then schedules mUpdate on a Handler so vRefresh runs
 * about once a second. vRefresh reads sysfs files into a "System" device: temperatures, per-core
 * and GPU clocks, and optionally GPU load. batteryInfoReceiver fills a separate battery device
 * from broadcast extras. The indexed Get* accessors read all of this back. In listening mode,
 * ListeningThread accepts clients and gives each a ServerThread that resends the shared
 * data_buffer; vClose stops the threads and clears every list.
 */
package com.selvovo.hwmonitorpro;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.regex.Pattern;

import unnamed.Config;

public class LocalMonitor extends Monitor
{
	public static final String TAG = "LocalMonitor";
	/**
	 * Set to 1 by vInit and not read anywhere in this class.
	 */
	public int init_done = 0;
	/**
	 * Created by vInit on the calling thread; vClose nulls it, so a later vInit makes a new one
	 * and reschedules mUpdate.
	 */
	public Handler mHandler = null;
	/**
	 * Counts refreshes in listening mode; vRefresh compares it with Config sendFrequency before it
	 * rebuilds the export buffer.
	 */
	public int remote_refresh_count = 0;
	/**
	 * Number of valid bytes in data_buffer; it stays 0 until the first export, so ServerThreads
	 * write nothing before then.
	 */
	public int data_len = 0;
	/**
	 * Shared export buffer: vRefresh writes it through FormatMonitoringDataForExport, and every
	 * ServerThread reads from it.
	 */
	public byte[] data_buffer = null;
	public ArrayList<Device> deviceList = new ArrayList<Device>();
	public ArrayList<Socket> socketList = new ArrayList<Socket>();
	/**
	 * Holds one entry per accepted client; vClose uses it to stop each thread and close its
	 * socket.
	 */
	public ArrayList<ServerThread> serverThreadList = new ArrayList<ServerThread>();
	private Thread listenThread = null;
	private volatile boolean thread_running = false; 
	/**
	 * Kept in a field so vClose can close it; closing it makes the blocked accept() in
	 * ListeningThread throw, which ends that thread.
	 */
	public ServerSocket listenSocket = null;
	
	/**
	 * Stays at 1 until vInit replaces it with the count from getNbSystemCPUs; vRefresh uses it as
	 * the number of per-core clock sensors.
	 */
	public int m_iNbCPUs = 1;
	
	public LocalMonitor()
	{
		data_len = 0;
		// 1 MiB buffer, allocated once and reused by every export.
		data_buffer = new byte[1024*1024];
		
		for (int i=0;i<data_buffer.length;i++)
		{
			data_buffer[i] = 0;
		}
	}

	/**
	 * Returns the first device in deviceList whose class matches, or null. Callers create the
	 * device on null, so each class occurs once per list.
	 */
	protected Device pFindDeviceByClass(int _dev_class)
	{
		 for (Device d : deviceList)
		 {
			 if (d.m_iClass == _dev_class) return d;
		 }
		 
		 return null;
	}
	
	/**
	 * Counts the entries of /sys/devices/system/cpu named "cpu" followed by digits. For example,
	 * cpu0 to cpu7 give 8, while cpufreq and cpuidle are not counted. If the listing fails,
	 * listFiles returns null, the access throws, and the result stays 1.
	 */
	protected int getNbSystemCPUs()
	{
		int NbCPUs = 1;
		
		try
		{
			File dir = new File("/sys/devices/system/cpu/");
			
			class CpuFilter implements FileFilter
		    {
				@Override
		        public boolean accept( File pathname )
		        {
					return Pattern.matches("cpu[0-9]+", pathname.getName());
		        }
		    }
			
			File [] files = dir.listFiles( new CpuFilter());
			NbCPUs = files.length;
		}
		catch (Exception e)
		{
		}
		
		return NbCPUs;
	}
	
    /**
     * Reads the core's scaling_cur_freq, which the kernel reports in kHz. vRefresh divides by 1000
     * to get MHz. A missing or unparsable file gives -1, for example on an offline core.
     */
    protected int getCPUCurrentFrequency(int _cpu_id)
	{
		int value = -1;

		try
		{
			String filename = "/sys/devices/system/cpu/cpu" + _cpu_id + "/cpufreq/scaling_cur_freq";
			
			value = readSystemFileAsInt(filename);
		} 
		catch (Exception e)
		{
			e.printStackTrace();
			value = -1;
		}

		return value;
	}
	
	/**
	 * The Adreno, Tegra, Mali, PowerVR and Vivante readers each try one vendor-specific sysfs
	 * path. The last three multiply by 1000 before returning, so that vRefresh's division by
	 * 1,000,000 applies to every path.
	 */
	private int getGPUFrequency_Adreno()
	{
		int value = -1;

		try
		{
			value = readSystemFileAsInt("/sys/class/kgsl/kgsl-3d0/gpuclk");
		} 
		catch (Exception e)
		{
			e.printStackTrace();
			value = -1;
		}
		
		return value;
	}
	
	private int getGPUFrequency_Tegra()
	{
		int value = -1;

		try
		{
			value = readSystemFileAsInt("/sys/kernel/tegra_gpu/gpu_rate");
		} 
		catch (Exception e)
		{
			e.printStackTrace();
			value = -1;
		}
		
		return value;
	}
	
	private int getGPUFrequency_Mali()
	{
		int value = -1;

		try
		{
			value = readSystemFileAsInt("/sys/class/misc/mali0/device/clock");
			value *= 1000;
		} 
		catch (Exception e)
		{
			e.printStackTrace();
			value = -1;
		}
		
		return value;
	}
	
	private int getGPUFrequency_PowerVR()
	{
		int value = -1;

		try
		{
			value = readSystemFileAsInt("/sys/class/devfreq/dfrgx/cur_freq");
			value *= 1000;
		} 
		catch (Exception e)
		{
			e.printStackTrace();
			value = -1;
		}
		
		return value;
	}
	
	private int getGPUFrequency_Vivante()
	{
		int value = -1;

		try
		{
			value = readSystemFileAsInt("/sys/class/devfreq/devfreq-vpu.0/cur_freq");
			value *= 1000;
		} 
		catch (Exception e)
		{
			e.printStackTrace();
			value = -1;
		}
		
		return value;
	}
	
	/**
	 * Tries the vendor readers in a fixed order and keeps the first result that is not exactly -1.
	 * The order therefore decides which path wins on a device that exposes several of them.
	 */
	public int getGPUFrequency()
	{
		int value = -1;
		
		value = getGPUFrequency_Adreno();
		if (value == -1)
		{
			value = getGPUFrequency_Tegra();
		}
		if (value == -1)
		{
			value = getGPUFrequency_Mali();
		}
		if (value == -1)
		{
			value = getGPUFrequency_PowerVR();
		}
		if (value == -1)
		{
			value = getGPUFrequency_Vivante();
		}		

		return value;
	}
	
	public int getGPULoad_Mali()
	{
		int value = -1;

		try
		{
			value = readSystemFileAsInt("/sys/class/misc/mali0/device/utilization");
		} 
		catch (Exception e)
		{
			e.printStackTrace();
			value = -1;
		}
		
		return value;
	}
	
	/**
	 * Divides the raw load by 10 using integer division: for example, 735 gives 73.
	 */
	public int getGPULoad_TegraK1()
	{
		int value = -1;

		try
		{
			value = readSystemFileAsInt("/sys/devices/platform/host1x/gk20a.0/load");
			value /= 10;
		} 
		catch (Exception e)
		{
			e.printStackTrace();
			value = -1;
		}
		
		return value;
	}
	
	/**
	 * Parses the two numbers in gpubusy as busy and total time and returns 100*busy/total. For
	 * example, "1200 4800" gives 25. A space, or the last character, ends a field. Non-digit
	 * characters are skipped. A third field overflows the array, and the exception leaves the
	 * result at -1.
	 */
	public int getGPULoad_Adreno()
	{
		int value = -1;

		try
		{
			String line = readSystemFileAsString("/sys/class/kgsl/kgsl-3d0/gpubusy");
			int line_length = line.length();
			
			if (line_length != 0)
			{
				int[] fields = {-1,-1};
				int index = 0;
				int indexfield = 0;
				
				float busy = 0.0f;
				float total = 0.0f;
				
				String fieldString = "";
				
				for (index=0;index<line_length;index++)
				{
					Character C = line.charAt(index);
						
					if (Character.isDigit(C))
					{
						fieldString = fieldString + C;
					}
					
					if ((C == ' ') || (index == line_length-1))
					{
						if (fieldString.length() > 0)
						{
							fields[indexfield] = Integer.parseInt(fieldString);
							
							indexfield++;
						}
						
						fieldString = "";
					}
				}
				
				// When the second field is missing or zero, busy and total both stay 0. The
				// division then gives NaN, which the int cast turns into 0.
				if ((fields[0] != -1) && (fields[1] > 0))
				{
					busy = fields[0];
					total = fields[1];
				}
				
				value = (int) (100 * busy / total);
			}
			
		} 
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return value;
	}
	
	/**
	 * Tries Mali, then Tegra K1, then Adreno, and keeps the first value that is not -1.
	 */
	public int getGPULoad()
	{
		int value = -1;
		
		value = getGPULoad_Mali();
		if (value == -1)
		{
			value = getGPULoad_TegraK1();
		}
		if (value == -1)
		{
			value = getGPULoad_Adreno();
		}
		
		return value;
	}

	/**
	 * The _1 and _2 readers scale a sysfs current from microamperes to amperes, for example 450000
	 * to 0.45. They return the large negative initial value when the file yields -1.
	 */
	public float getBatteryCurrentNow_1()
	{
		float battery_current_now = -10000000000.0f;
		
		try 
		{
			int value = readSystemFileAsInt("/sys/class/power_supply/battery/current_now");
			if (value != -1)
			{
				battery_current_now = value / 1000000.0f;
			}
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		
		return battery_current_now;
	}
	
	public float getBatteryCurrentNow_2()
	{
		float battery_current_now = -10000000000.0f;
		
		try 
		{
			int value = readSystemFileAsInt("/sys/class/power_supply/battery/batt_current_ua_now");
			if (value != -1)
			{
				battery_current_now = value / 1000000.0f;
			}
		} 
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return battery_current_now;
	}
	
	/**
	 * On API 21 and later, asks BatteryManager for the current in microamperes and scales it to
	 * amperes, for example -450000 to -0.45. On older releases the large negative initial value is
	 * returned.
	 */
	@SuppressLint("NewApi")
	public float getBatteryCurrentNow_3()
	{
		float battery_current_now = -10000000000.0f;
		
		if (Build.VERSION.SDK_INT >= 21)
		{
			int value = 0;
			BatteryManager batteryManager = new BatteryManager();
			value = batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW);
			battery_current_now = value / 1000000.0f;			
		}
		
		return battery_current_now;
	}
	
	/**
	 * Only the BatteryManager reader (_3) is used; the two sysfs variants are not called here.
	 */
	public float getBatteryCurrentNow()
	{
		float current = -10000000000.0f;
		
		current = getBatteryCurrentNow_3();
		
        return current;
	}

	/**
	 * Creates the battery device (class 128) on its first broadcast, with one sensor each for
	 * voltage, temperature and charge level. Each later broadcast updates those sensors in place.
	 * Extras that are absent or zero leave the previous value in place.
	 */
	public BroadcastReceiver batteryInfoReceiver = new BroadcastReceiver()
	{
		@Override 
		public void onReceive(Context context, Intent intent)
		{
			// device class 128: battery
			Device d = pFindDeviceByClass(128);
			if (d == null)
			{
				d = new Device(128);
				d.m_szName = "Battery";
				
				d.m_iNbVoltages = 1;
				for (int i=0;i<d.m_iNbVoltages;i++)
				{
					Sensor s = new Sensor(4096);
					s.m_szName = "Voltage";
					d.voltagesList.add(s);
				}
				
				d.m_iNbTemperatures = 1;
				for (int i=0;i<d.m_iNbTemperatures;i++)
				{
					Sensor s = new Sensor(8192);
					s.m_szName = "Temperature";
					d.temperaturesList.add(s);
				}
				
				d.m_iNbLevels = 1;
				for (int i=0;i<d.m_iNbLevels;i++)
				{
					Sensor s = new Sensor(49152);
					s.m_szName = "Charge Level";
					d.levelsList.add(s);
				}

				deviceList.add(d);
			}

			if (d != null)
			{
				int value = 0;
				int scale = 0;
				
		        value = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0);
		        if (value > 0)
		        {
		        	Sensor t = d.temperaturesList.get(0);
		        	// The temperature extra is in tenths of a degree: 325 becomes 32.5.
		        	t.m_fValue = value / 10.0f;
					if (t.m_fValue < t.m_fMinValue) t.m_fMinValue = t.m_fValue;
					if (t.m_fValue > t.m_fMaxValue) t.m_fMaxValue = t.m_fValue;
		        }
		        
		        value = intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0);
		        if (value > 0)
		        {
		        	Sensor v = d.voltagesList.get(0);
		        	// The voltage extra is in millivolts: 4200 becomes 4.2.
		        	v.m_fValue = value / 1000.0f;
					if (v.m_fValue < v.m_fMinValue) v.m_fMinValue = v.m_fValue;
					if (v.m_fValue > v.m_fMaxValue) v.m_fMaxValue = v.m_fValue;
		        }

		        value = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
		        if (value > 0)
		        {
		            // Level is scaled to a percentage, for example level 85 with scale 100 gives
		            // 85.0. The default scale of 1 is used only when EXTRA_SCALE is absent.
		            scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 1);
		        	
		        	Sensor l = d.levelsList.get(0);
		        	l.m_fValue = 100.0f * value / scale;
					if (l.m_fValue < l.m_fMinValue) l.m_fMinValue = l.m_fValue;
					if (l.m_fValue > l.m_fMaxValue) l.m_fMaxValue = l.m_fValue;
		        }
			}
		}
	};
	
	/**
	 * Refreshes, then reposts itself every 1000 ms on mHandler, so refreshes run on that Handler's
	 * thread until vClose removes the callback.
	 */
	public Runnable mUpdate = new Runnable()
	{
		public void run()
		{
			vRefresh();
			mHandler.postDelayed(this, 1000);
		}
	};

	/**
	 * Must run on a thread with a Looper, because new Handler() binds to the current thread and
	 * mUpdate then runs there. The Handler is created only once; the listener thread is started
	 * only in listening mode.
	 */
	public void vInit()
	{
		Config hwmonitor = Config.get();
		
		init_done = 1;
		m_iNbCPUs = getNbSystemCPUs();
		
		if (mHandler == null)
		{
			mHandler = new Handler();
			if (mHandler != null)
			{
				mHandler.post(mUpdate);
			}
		}
		
		if (hwmonitor.listeningMode)
		{
			if ((thread_running == false))
			{
				if (listenThread != null)
				{
					listenThread = null;
				}
				
				listenThread = new Thread( new ListeningThread() );
				listenThread.start();			
		    }
	    }
	}

	/**
	 * Order matters here. The server socket is closed first so that accept() unblocks and the
	 * listener loop exits. Each client thread's flag is then cleared, and its socket is closed
	 * only after its loop has returned, which can take up to one sleep interval.
	 */
	public void vClose()
	{
		if (mHandler != null)
		{
			mHandler.removeCallbacks(mUpdate);
			mHandler = null;
		}
		
		if (listenSocket != null)
		{
			try 
			{
				listenSocket.close();
			} 
			catch (IOException e) 
			{
				e.printStackTrace();
			}
			listenSocket = null;
		}
        
        thread_running = false;
    	if (listenThread != null)
    	{
    		while (listenThread.isAlive()) {} // wait until thread terminates
    	}
        
        for (ServerThread srv : serverThreadList)
        {
        	try
        	{
        		srv.thread_running = false;
	    		while (srv.t.isAlive()) {} // wait until thread terminates        		
        		srv.localSocket.close();
        	}
        	catch (IOException e)
        	{
        		e.printStackTrace();
        	}
        }
        
        for (Socket s : socketList)
        {
       		try 
    		{
    			s.close();
    		} 
    		catch (IOException e) 
    		{
    			e.printStackTrace();
    		}    			
        }

        // Clearing deviceList makes the next vRefresh and battery broadcast rebuild their devices
        // and min/max history from scratch.
        deviceList.clear();        
        socketList.clear();
        serverThreadList.clear();
	}

	/**
	 * Updates the single "System" device (class 1024). hwmon temperatures are read first; thermal
	 * zones are used only when no hwmon sensor produced a value in this pass. Per-core clocks and
	 * the GPU clock follow, then GPU load if utilizationMonitor is set, and finally the export
	 * buffer in listening mode.
	 */
	public void vRefresh()
	{
		Device d = null;
		Sensor s = null;
		boolean temperatures_detected = false;
		
		Config hwmonitor = Config.get();

		// device class 1024: system
		d = pFindDeviceByClass(1024);
		if (d == null)
		{
			d = new Device(1024);
			d.m_szName = "System";
			deviceList.add(d);
		}
		
		for (int i=0;i<30;i++)
		{
			int value = 0;
			float fvalue = 0.0f;
			String filename = "/sys/class/hwmon/hwmon" + i + "/temp1_input";
			
			try 
			{
				value = readSystemFileAsInt(filename);
				// Only readings in the range 1 to 149999 count. Zero, negative (including the -1
				// read failure) and larger values are ignored.
				if (value > 0)
				{
					if (value < 150000)
					{
						String temperature_sensor_name = "";
						
						filename = "/sys/class/hwmon/hwmon" + i + "/name";
						temperature_sensor_name = readSystemFileAsString(filename);

						// Each sensor is looked up by its hwmon index and class 8192, and is
						// created and named only when pFindSensor returns null. This keeps one
						// sensor per index, so min/max accumulate across refreshes.
						s = d.pFindSensor(i,8192);
						if (s == null)
						{
							s = new Sensor(8192);
			            	s.m_iID |= i;
			            	s.m_szName = temperature_sensor_name;
							d.temperaturesList.add(s);
						}
						
			            // The scale is guessed from the magnitude, so that 45000, 4500, 450 and 45
			            // all become 45.0 degrees.
			            if (value > 15000) // 5 = 5000 = 5°C
			            {
			            	fvalue = value / 1000.0f;
			            }
			            else
			            if (value > 1500) // 5 = 500 = 5°C
			            {
			            	fvalue = value / 100.0f;
			            }
			            else
			            if (value > 150) // 5 = 50 = 5°C
			            {
			            	fvalue = value / 10.0f;
			            }
			            else
			            {
			            	fvalue = value;
			            }
			            s.m_fValue = fvalue;
						if (s.m_fValue < s.m_fMinValue) s.m_fMinValue = s.m_fValue;
						if (s.m_fValue > s.m_fMaxValue) s.m_fMaxValue = s.m_fValue;
						
						temperatures_detected = true;
					}
				}
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
			}
		}

		// This fallback does not set temperatures_detected, so the thermal zones are scanned again
		// on every refresh in which hwmon stays empty.
		if (temperatures_detected == false)
		{
			for (int i=0;i<30;i++)
			{
				int value = 0;
				float fvalue = 0.0f;
				String filename = "/sys/class/thermal/thermal_zone" + i + "/temp";
				
				try 
				{
					value = readSystemFileAsInt(filename);
					if (value > 0)
					{
						if (value < 150000)
						{
							String temperature_sensor_name = "";
							
							filename = "/sys/class/thermal/thermal_zone" + i + "/type";
							temperature_sensor_name = readSystemFileAsString(filename);
	
							s = d.pFindSensor(i,8192);
							if (s == null)
							{
								s = new Sensor(8192);
				            	s.m_iID |= i;
				            	s.m_szName = temperature_sensor_name;
								d.temperaturesList.add(s);
							}
							
				            if (value > 15000) // 5 = 5000 = 5°C
				            {
				            	fvalue = value / 1000.0f;
				            }
				            else
				            if (value > 1500) // 5 = 500 = 5°C
				            {
				            	fvalue = value / 100.0f;
				            }
				            else
				            if (value > 150) // 5 = 50 = 5°C
				            {
				            	fvalue = value / 10.0f;
				            }
				            else
				            {
				            	fvalue = value;
				            }
				            s.m_fValue = fvalue;
							if (s.m_fValue < s.m_fMinValue) s.m_fMinValue = s.m_fValue;
							if (s.m_fValue > s.m_fMaxValue) s.m_fMaxValue = s.m_fValue;
						}
					}
				} 
				catch (Exception e) 
				{
					e.printStackTrace();
				}
			}			
		}
				    	
		// One clock sensor (class 61440) per core, with the ID ORed with the core index. A failed
		// read shows as -1 but leaves min/max unchanged.
		for (int i=0;i<m_iNbCPUs;i++)
		{
			float value = -1;
			
			s = d.pFindSensor(i,61440);
			if (s == null)
			{
				s = new Sensor(61440);
            	s.m_iID |= i;
            	s.m_szName = "core " + i;
				d.clockList.add(s);
			}
			
			// kHz to MHz: 1804800 becomes 1804.8.
			value = getCPUCurrentFrequency(i) / 1000.0f;
			if (value > 0.0f)
			{
				s.m_fValue = value;
				if (s.m_fValue > 0.0f)
				{
					if (s.m_fValue < s.m_fMinValue) s.m_fMinValue = s.m_fValue;
					if (s.m_fValue > s.m_fMaxValue) s.m_fMaxValue = s.m_fValue;
				}								
			}
			else
			{
				s.m_fValue = -1.0f;
			}
		}
		
		{
			int value = -1;
			
			value = getGPUFrequency();
			if (value > 0)
			{
				// The GPU clock uses ID 32 (0x20), so it sits in the same clock list as the
				// per-core sensors.
				s = d.pFindSensor(32,61440);
				if (s == null)
				{
					s = new Sensor(61440);
	            	s.m_iID |= 0x20;
	            	s.m_szName = "GPU";
					d.clockList.add(s);
				}
				
				// Hertz to MHz: 600000000 becomes 600.0. A failed read marks an existing GPU
				// sensor -1 and does not create one.
				s.m_fValue = value / 1000000.0f;
				if (s.m_fValue < s.m_fMinValue) s.m_fMinValue = s.m_fValue;
				if (s.m_fValue > s.m_fMaxValue) s.m_fMaxValue = s.m_fValue;				
			}
			else
			{
				s = d.pFindSensor(32,61440);
				if (s != null)
				{
					s.m_fValue = -1.0f;
				}				
			}			
		}
		
		if (hwmonitor.utilizationMonitor)
		{
			int value = -1;
			
			value = getGPULoad();
			if (value >= 0)
			{
				// The GPU load sensor has ID 16 (0x10) and class 57344. It is created only after
				// the first non-negative reading.
				s = d.pFindSensor(16,57344);
				if (s == null)
				{
					s = new Sensor(57344);
	            	s.m_iID |= 0x10;
	            	s.m_szName = "GPU";
					d.utilizationsList.add(s);
				}
				
				s.m_fValue = value;
				if (s.m_fValue < s.m_fMinValue) s.m_fMinValue = s.m_fValue;
				if (s.m_fValue > s.m_fMaxValue) s.m_fMaxValue = s.m_fValue;				
			}					
		}		

		if (hwmonitor.listeningMode)
		{
			remote_refresh_count++;
			// Export happens only when at least one client thread exists. Once the counter reaches
			// sendFrequency it is not reset, so every later refresh re-exports.
			if (remote_refresh_count >= hwmonitor.sendFrequency)
			{
				if (serverThreadList.isEmpty() == false)
				{
					data_len = FormatMonitoringDataForExport(data_buffer);
				}
			}
		}
	}

	/**
	 * Writes _len bytes from _buffer. On failure the socket is removed from socketList and closed,
	 * and false is returned.
	 */
	protected boolean bSendData(Socket _socket,byte[] _buffer,int _len)
	{
		boolean bSentOK = false;
		
   		try
   		{
			OutputStream outputStream = _socket.getOutputStream();			
			outputStream.write(_buffer, 0, _len);
			bSentOK = true;
   		}
   		catch (IOException e)
   		{
   			e.printStackTrace();
   			Log.i(TAG, "bSendData=" + e.getMessage());
   			bSentOK = false;
   			try
   			{
   				socketList.remove(_socket);
   				_socket.close();
   			}
   			catch (IOException e1) {}
   		}   			
   			
   		return bSentOK;
	}
	
	public int GetNumberOfDevices()
	{
		return deviceList.size();
	}
	
	/**
	 * The device and sensor accessors below index deviceList directly, so an out-of-range index
	 * throws IndexOutOfBoundsException. An unknown sensor class matches no case and returns the
	 * default value: null, 0 or -1.
	 */
	public String GetDeviceName(int _device_index)
	{
		String value = null;
		Device d = deviceList.get(_device_index);
		if (d != null)
			value = d.m_szName;
		return value;
	}
	
	public int GetDeviceClass(int _device_index)
	{
		int value = 0;
		Device d = deviceList.get(_device_index);
		if (d != null)
			value = d.m_iClass;
		return value;
	}	

	/**
	 * Maps the sensor class to a list: 4096 voltages, 8192 temperatures, 16384 currents, 20480
	 * powers, 49152 levels, 57344 utilizations and 61440 clocks.
	 */
	public int GetNumberOfSensors(int _device_index,int _sensor_class)
	{
		int value = 0;
		Device d = deviceList.get(_device_index);
		if (d != null)
		{
			switch (_sensor_class)
			{
				case 4096 :
					value = d.voltagesList.size();
				break;
				case 8192 :
					value = d.temperaturesList.size();
				break;
				case 16384 :
					value = d.currentsList.size();
				break;
				case 20480 :
					value = d.powersList.size();
				break;
				case 49152 :
					value = d.levelsList.size();
				break;
				case 57344 :
					value = d.utilizationsList.size();
				break;
				case 61440 :
					value = d.clockList.size();
				break;
			}
		}
		return value;		
	}

	public String GetSensorName(int _device_index,int _sensor_index,int _sensor_class)
	{
		String value = null;
		Device d = deviceList.get(_device_index);
		Sensor s = null;
		if (d != null)
		{
			switch (_sensor_class)
			{
				case 4096 :
					s = d.voltagesList.get(_sensor_index);
				break;
				case 8192 :
					s = d.temperaturesList.get(_sensor_index);
				break;
				case 16384 :
					s = d.currentsList.get(_sensor_index);
				break;
				case 20480 :
					s = d.powersList.get(_sensor_index);
				break;
				case 49152 :
					s = d.levelsList.get(_sensor_index);
				break;
				case 57344 :
					s = d.utilizationsList.get(_sensor_index);
				break;
				case 61440 :
					s = d.clockList.get(_sensor_index);
				break;
			}

			if (s != null)
				value = s.m_szName;
		}

		return value;		
	}
	
	public String GetSensorUnit(int _device_index,int _sensor_index,int _sensor_class)
	{
		String value = null;
		Device d = deviceList.get(_device_index);
		Sensor s = null;
		if (d != null)
		{
			switch (_sensor_class)
			{
				case 4096 :
					s = d.voltagesList.get(_sensor_index);
				break;
				case 8192 :
					s = d.temperaturesList.get(_sensor_index);
				break;
				case 16384 :
					s = d.currentsList.get(_sensor_index);
				break;
				case 20480 :
					s = d.powersList.get(_sensor_index);
				break;
				case 49152 :
					s = d.levelsList.get(_sensor_index);
				break;
				case 57344 :
					s = d.utilizationsList.get(_sensor_index);
				break;
				case 61440 :
					s = d.clockList.get(_sensor_index);
				break;
			}

			if (s != null)
				value = s.m_szUnit;
		}

		return value;
	}

	public int GetSensorID(int _device_index,int _sensor_index,int _sensor_class)
	{
		int value = -1;
		Device d = deviceList.get(_device_index);
		Sensor s = null;
		if (d != null)
		{
			switch (_sensor_class)
			{
				case 4096 :
					s = d.voltagesList.get(_sensor_index);
				break;
				case 8192 :
					s = d.temperaturesList.get(_sensor_index);
				break;
				case 16384 :
					s = d.currentsList.get(_sensor_index);
				break;
				case 20480 :
					s = d.powersList.get(_sensor_index);
				break;
				case 49152 :
					s = d.levelsList.get(_sensor_index);
				break;
				case 57344 :
					s = d.utilizationsList.get(_sensor_index);
				break;
				case 61440 :
					s = d.clockList.get(_sensor_index);
				break;
			}
			
			if (s != null)					
				value = s.m_iID;
		}
		return value;
	}

	public float GetSensorValue(int _device_index,int _sensor_index,int _sensor_class)
	{
		float value = -1.0f;
		Device d = deviceList.get(_device_index);
		Sensor s = null;
		if (d != null)
		{
			switch (_sensor_class)
			{
				case 4096 :
					s = d.voltagesList.get(_sensor_index);
				break;
				case 8192 :
					s = d.temperaturesList.get(_sensor_index);
				break;
				case 16384 :
					s = d.currentsList.get(_sensor_index);
				break;
				case 20480 :
					s = d.powersList.get(_sensor_index);
				break;
				case 49152 :
					s = d.levelsList.get(_sensor_index);
				break;
				case 57344 :
					s = d.utilizationsList.get(_sensor_index);
				break;
				case 61440 :
					s = d.clockList.get(_sensor_index);
				break;
			}
			
			if (s != null)					
				value = s.m_fValue;
		}
		return value;
	}

	public float GetSensorMinValue(int _device_index,int _sensor_index,int _sensor_class)
	{
		float value = -1.0f;
		Device d = deviceList.get(_device_index);
		Sensor s = null;
		if (d != null)
		{
			switch (_sensor_class)
			{
				case 4096 :
					s = d.voltagesList.get(_sensor_index);
				break;
				case 8192 :
					s = d.temperaturesList.get(_sensor_index);
				break;
				case 16384 :
					s = d.currentsList.get(_sensor_index);
				break;
				case 20480 :
					s = d.powersList.get(_sensor_index);
				break;
				case 49152 :
					s = d.levelsList.get(_sensor_index);
				break;
				case 57344 :
					s = d.utilizationsList.get(_sensor_index);
				break;
				case 61440 :
					s = d.clockList.get(_sensor_index);
				break;
			}
			
			if (s != null)					
				value = s.m_fMinValue;
		}
		return value;
	}

	public float GetSensorMaxValue(int _device_index,int _sensor_index,int _sensor_class)
	{
		float value = -1.0f;
		Device d = deviceList.get(_device_index);
		Sensor s = null;
		if (d != null)
		{
			switch (_sensor_class)
			{
				case 4096 :
					s = d.voltagesList.get(_sensor_index);
				break;
				case 8192 :
					s = d.temperaturesList.get(_sensor_index);
				break;
				case 16384 :
					s = d.currentsList.get(_sensor_index);
				break;
				case 20480 :
					s = d.powersList.get(_sensor_index);
				break;
				case 49152 :
					s = d.levelsList.get(_sensor_index);
				break;
				case 57344 :
					s = d.utilizationsList.get(_sensor_index);
				break;
				case 61440 :
					s = d.clockList.get(_sensor_index);
				break;
			}
			
			if (s != null)					
				value = s.m_fMaxValue;
		}
		return value;
	}
	
    /**
     * Parses the first line of the file as an int. Any failure, such as a missing file, no
     * permission or non-numeric text, is caught here and gives -1.
     */
    private int readSystemFileAsInt(String pSystemFile) throws Exception
    {
        int value = -1;
        try
        {
            RandomAccessFile reader = new RandomAccessFile(pSystemFile, "r");  
            String textLine = reader.readLine();
            reader.close();
           	value = Integer.parseInt(textLine);
        }
        catch(Exception e)
        {
        }

        return value;
    }
    
    /**
     * Returns the first line of the file, or "" on any failure. readLine returns null for an empty
     * file.
     */
    private String readSystemFileAsString(String pSystemFile) throws Exception
    {
        String value = "";
        try
        {
            RandomAccessFile reader = new RandomAccessFile(pSystemFile, "r");  
            value = reader.readLine();
            reader.close();
        }
        catch(Exception e)
        {
        	value = "";
        }

        return value;
    }
    
    class ListeningThread implements Runnable
    {
    	public void run()
    	{
    		try
    		{
    	    	// Binds port 25021 on every interface. If binding fails, the exception ends the
    	    	// thread without starting any client threads.
    	    	listenSocket = new ServerSocket( 25021 );
    	    	
        		while (true)
        		{
        			Socket client = listenSocket.accept();
        			
        			// Each client is added to serverThreadList and has its flag set before start,
        			// so that vClose can find it and its loop does not exit at once.
        			ServerThread srvt = new ServerThread(client);
        			serverThreadList.add(srvt);
        			
        			srvt.t = new Thread(srvt);
        			srvt.thread_running = true;
        			srvt.t.start();
        			
        			// Reports the new connection through showToastFromBackground.
        			showToastFromBackground("Connected to " + client.toString());
        		}
    		}
    		catch (IOException e)
    		{
  				e.printStackTrace();
    		}
    	}
    };
    
    /**
     * Sends the shared data_buffer to one client about every sendFrequency seconds, until its flag
     * is cleared or a write fails.
     */
    public class ServerThread implements Runnable
    {
    	private OutputStream outputStream;
    	private Socket localSocket;
    	private int refresh_count = 0;
    	public Thread t = null;
    	public boolean thread_running = false;
    	
		/**
		 * Caches the socket's output stream once; run() writes to it on every send.
		 */
		public ServerThread(Socket _socket)
		{
			try
			{
				localSocket = _socket;
				outputStream = localSocket.getOutputStream();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}

    	public void run()
    	{   
    		Config hwmonitor = Config.get();

    		while ((localSocket != null) && (thread_running == true))
    		{
    			if (hwmonitor.listeningMode)
    			{
					// Its own counter, independent of vRefresh's, paced by the one-second sleep:
					// with sendFrequency 5, a send happens on every fifth pass.
					refresh_count++;
					if (refresh_count >= hwmonitor.sendFrequency)
					{
						try
						{
							outputStream.write(data_buffer, 0, data_len);
						} 
						catch (IOException e)
						{
							e.printStackTrace();
							// The client has gone: the thread ends, vClose closes its socket
							thread_running = false;
						}
						
						refresh_count = 0;
					}
    			}
    			try
    			{
    				// The sleep sets the send pace, and is also how long vClose may wait for this
    				// loop to notice its flag.
    				Thread.sleep(1000);
    			}
    			catch (InterruptedException e)
    			{
    				e.printStackTrace();
    			}
    		}
    	};
    };
}
