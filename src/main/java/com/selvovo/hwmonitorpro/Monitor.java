/*
 * Collects hardware-monitor readings through a set of per-device and per-sensor query methods and
 * packs them into one little-endian byte buffer. In this class those queries return fixed defaults
 * such as zero devices, -1 values and empty strings. FormatMonitoringDataForExport drives the
 * work. It writes a header, then one 200-byte record per device with per-class sensor counts and
 * data offsets, then one 68-byte record per sensor. The sensor records follow the same
 * device-then-class order those offsets assume. bLock and vRelease share a single ReentrantLock,
 * so a release is only valid after a successful bLock on the same thread.
 */
package com.selvovo.hwmonitorpro;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class Monitor {
	
	public static final String TAG="Monitor";
	
	/**
	 * A ReentrantLock lets the same thread acquire it more than once. vRelease must then be called
	 * once for every successful bLock before another thread can get it.
	 */
	private final Lock lock = new ReentrantLock();
	public String name="";
	public String ip="";
	public Context context=null;
	
	public int exportLenght = 0;
	
	// buffer manipulation
	
	public int ByteToInt(byte[] b, int pos)
	{
	  // Reads four bytes as a little-endian int, lowest byte first. Each byte is masked into its
	  // own 8-bit lane, so sign extension of a byte cannot leak into the higher lanes. It needs
	  // pos+3 inside the array.
	  int val = 0;
	  val += b[pos] & 0xff;
	  val += b[pos + 1] << 8 & 0xff00;
	  val += b[pos + 2] << 16 & 0xff0000;
	  val += b[pos + 3] << 24 & 0xff000000;
	  return val;
	}	
	
	
	public static void WriteIntToBuffer(byte[] b, int pos, int val)
	{
	  // Writes val little-endian, lowest byte at pos. For example, 0x68328232 becomes the bytes 32
	  // 82 32 68. It is the inverse of ByteToInt.
	  b[pos]=(byte) (val & 0xff);
	  b[pos + 1] = (byte) (val >> 8 & 0xff);
	  b[pos + 2] = (byte) (val >> 16 & 0xff);
	  b[pos + 3] = (byte) (val >> 24 & 0xff);
	}	
	
	public int IpToInt(String _ip){
		
		// first octet is in the lsb byte
		
		int ret=0;
		
        String[] ipAddressInArray = _ip.split("\\.");
        
        for (int i = 0; i < 4; i++) {
        	int ip = Integer.parseInt(ipAddressInArray[i]);
        	ret|= ip<<(i*8); 
        }		
        
        return ret;		
	}
	
	public void showToastFromBackground(final String message) {
	    // The context must be an Activity, or the cast throws. runOnUiThread is used because a
	    // Toast has to be shown from the UI thread, whatever thread called this method.
	    final Activity activity = (Activity) context;
	    activity.runOnUiThread(new Runnable() {
	        @Override
	        public void run() {
	            Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
	        }
	    });
	}	
	
	public void vInit(){
		
	}

	public void vClose(){
		
	}

	public boolean bLock(){
		
		// Waits at most 50 ms for the lock. If the thread is interrupted while waiting, the stack
		// trace is printed and false is returned, exactly as on a timeout.
		try {
			if(lock.tryLock(50, TimeUnit.MILLISECONDS))
			{
				return true;
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
				
		return false;
	
	}
	
	public void vRelease(){
	
		// ReentrantLock.unlock throws IllegalMonitorStateException if the calling thread does not
		// hold the lock. So this may only follow a bLock that returned true.
		lock.unlock();
	}
	
	public int GetStatus(){
		return 1;
	}
	
    public int GetNumberOfDevices(){
    	// Returns zero here. With that, both loops in FormatMonitoringDataForExport are skipped,
    	// and the export is just the 84-byte header.
    	return 0;
    }
    
    public String GetDeviceName(int _device_index){
    	return "";
    }

    public int GetDeviceClass(int _device_index){
    	return 0;
    }

    public int GetNumberOfSensors(int _device_index, int _sensor_class){
    	return 0;
    }

    public int GetNumberOfSensors(int _sensor_class){
    	
    	int nbsensors=0;
    	// Sums one sensor class across all devices. GetNumberOfDevices is re-evaluated on every
    	// iteration.
    	for(int i=0; i<GetNumberOfDevices(); i++){
    		nbsensors+=GetNumberOfSensors(i, _sensor_class);
    	}    	
    	return nbsensors;
    }

    public int GetSensorID(int _device_index, int _sensor_index, int _sensor_class){
    	return -1;
    }

    public String GetSensorName(int _device_index, int _sensor_index, int _sensor_class){
    	return "";
    }
    
    public String GetSensorUnit(int _device_index, int _sensor_index, int _sensor_class){
    	return "";
    }
    	
    public float GetSensorValue(int _device_index, int _sensor_index, int _sensor_class){
    	// Value, minimum and maximum all default to -1. The export stores them as raw float bits
    	// through Float.floatToIntBits.
    	return -1;
    }
    
    public float GetSensorMinValue(int _device_index, int _sensor_index, int _sensor_class){
    	return -1;
    }
    
    public float GetSensorMaxValue(int _device_index, int _sensor_index, int _sensor_class){
    	return -1;
    }
	
	public int FormatMonitoringDataForExport(byte[] _buffer){
		
		int i=0;
		byte[] text;
		
		// clear buffer
		
		for(i=0; i<_buffer.length; i++){
			// The whole buffer is zeroed first, so any bytes this method does not write read back
			// as zero. The buffer must hold 84 + 200 × devices + 68 × total sensors bytes, or an
			// ArrayIndexOutOfBoundsException is thrown partway through.
			_buffer[i]=0;
		}
			
		int len=0;
		
		//
		//0    Sign                 = 0x48575300
		//
		
		int val = 0x48575300;
		
		WriteIntToBuffer(_buffer, len, val);
		// Skips 8 bytes, not 4. Offset 4 is left for the length word, which is written at the very
		// end once len is known.
		len+=8;
		
		// This constant sits at offset 8, and the monitor name fills the 64-byte slot from offset
		// 12 to 75.
		val = 0x68328232;
		WriteIntToBuffer(_buffer, len, val);
		len+=4;
		
		for (i=0; i<64; i++){
			_buffer[i+12]=0;
		}		
		
		try {
			text = name.getBytes("UTF-8");
			for (i=0; i<text.length; i++){
				_buffer[i+12]=text[i];
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		len+=64;

		// The IP goes at offset 76 and the device count at offset 80. Device records then start at
		// offset 84.
		val=IpToInt(ip);
		WriteIntToBuffer(_buffer, len, val);
		len+=4;
		
		int nbdevices=GetNumberOfDevices();
		
		WriteIntToBuffer(_buffer, len, nbdevices);
		len+=4;
		
		
		// This is where sensor records begin, counted from byte 8 rather than from byte 0. It is
		// 76 + 200n. With two devices it is 476, while the first sensor record actually starts at
		// 84 + 400 = 484.
		int dataOffset=(0x50+4+200*(nbdevices)-8);
		
		for(int device_index =0; device_index< nbdevices; device_index++){
			
			// Device record layout: name in bytes 0 to 63, class at 64, then eight-byte pairs of
			// count and offset. The pairs follow for classes 4096, 8192, 16384, 20480, 49152,
			// 57344 and 61440, with zero pairs in the unused slots. The whole record is 200 bytes.
			for (i=0; i<64; i++){
				_buffer[len+i]=0;
			}		
			
			try {
				String s =GetDeviceName(device_index);
				text = s.getBytes("UTF-8");
				for (i=0; i<text.length; i++){
					_buffer[len+i]=text[i];
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			
			val = GetDeviceClass(device_index);
			WriteIntToBuffer(_buffer, len+64, val);
			
			val=0;
			WriteIntToBuffer(_buffer, len+64+4, val);
			
			int nbsensors = GetNumberOfSensors(device_index,4096);
			
			WriteIntToBuffer(_buffer, len+64+8, nbsensors);
			WriteIntToBuffer(_buffer, len+64+12, dataOffset);
			
			// Each class's offset moves past that class's sensors at 68 bytes per sensor. For
			// example, 3 sensors of class 4096 push the next offset from 476 to 680.
			dataOffset+=nbsensors*68;
			
			nbsensors = GetNumberOfSensors(device_index,8192);
			WriteIntToBuffer(_buffer, len+64+16, nbsensors);
			WriteIntToBuffer(_buffer, len+64+20, dataOffset);
			dataOffset+=nbsensors*68;
			
			val=0;
			
			// Reserved pair slots are written as zero. They are already zero from the initial
			// clear, but the bytes stay explicit.
			WriteIntToBuffer(_buffer, len+64+24, val);
			WriteIntToBuffer(_buffer, len+64+28, val);
			
			val=0;
			WriteIntToBuffer(_buffer, len+64+32, val);
			WriteIntToBuffer(_buffer, len+64+36, val);
			
			WriteIntToBuffer(_buffer, len+64+40, GetNumberOfSensors(device_index,16384));
			WriteIntToBuffer(_buffer, len+64+44, dataOffset);
			
			dataOffset+=GetNumberOfSensors(device_index,16384)*68;
			
			
			WriteIntToBuffer(_buffer, len+64+48, GetNumberOfSensors(device_index,20480));
			WriteIntToBuffer(_buffer, len+64+52, dataOffset);
			
			dataOffset+=GetNumberOfSensors(device_index,20480)*68;
			
			val=0;
			
			WriteIntToBuffer(_buffer, len+64+56, val);
			WriteIntToBuffer(_buffer, len+64+60, val);
			
			val=0;
			WriteIntToBuffer(_buffer, len+64+64, val);
			WriteIntToBuffer(_buffer, len+64+68, val);
			
			val=0;
			
			WriteIntToBuffer(_buffer, len+64+72, val);
			WriteIntToBuffer(_buffer, len+64+76, val);
			
			val=0;
			WriteIntToBuffer(_buffer, len+64+80, val);
			WriteIntToBuffer(_buffer, len+64+84, val);
			
			// The class order here must match the order of the sensor loops below. Otherwise the
			// stored offsets point at the wrong records.
			WriteIntToBuffer(_buffer, len+64+88, GetNumberOfSensors(device_index,49152));
			WriteIntToBuffer(_buffer, len+64+92, dataOffset);
			dataOffset+=GetNumberOfSensors(device_index,49152)*68;
			
			val=0;
			
			WriteIntToBuffer(_buffer, len+64+96, val);
			WriteIntToBuffer(_buffer, len+64+100, val);
					
			
			
			WriteIntToBuffer(_buffer, len+64+104, GetNumberOfSensors(device_index,57344));
			WriteIntToBuffer(_buffer, len+64+108, dataOffset);
			
			dataOffset+=GetNumberOfSensors(device_index,57344)*68;
						
			WriteIntToBuffer(_buffer, len+64+112, GetNumberOfSensors(device_index,61440));
			WriteIntToBuffer(_buffer, len+64+116, dataOffset);
					
			dataOffset+=GetNumberOfSensors(device_index,61440)*68;
			
			val=0;
			
			WriteIntToBuffer(_buffer, len+64+120, val);
			WriteIntToBuffer(_buffer, len+64+124, val);
			
			val=0;
			WriteIntToBuffer(_buffer, len+64+128, val);
			WriteIntToBuffer(_buffer, len+64+132, val);	
			
			// Moves len to the next device record. After the last device, len is where the first
			// sensor record begins.
			len+=200;
			
		}
		
		for(int device_index =0; device_index< nbdevices; device_index++){
			
			// Sensor records are written device by device, and within each device class by class,
			// in the same order used for the offsets above.
			for(int sensor_index =0; sensor_index< GetNumberOfSensors(device_index, 4096); sensor_index++){
				
				String s =GetSensorName(device_index,sensor_index, 4096);
				String u =GetSensorUnit(device_index,sensor_index, 4096);
				float f = GetSensorValue(device_index,sensor_index, 4096);
				float fmin = GetSensorMinValue(device_index,sensor_index, 4096);
				float fmax =GetSensorMaxValue(device_index,sensor_index, 4096);
				
				// Sensor record layout: name in bytes 0 to 31, unit in bytes 32 to 47, id at 48,
				// zero at 52, then the value, minimum and maximum as float bits at 56, 60 and 64.
				for (i=0; i<32; i++){
					_buffer[len+i]=0;
				}		
				
				try {
					text = s.getBytes("UTF-8");
					for (i=0; i<text.length; i++){
						_buffer[len+i]=text[i];
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				
				for (i=0; i<16; i++){
					_buffer[len+32+i]=0;
				}
				
				// GetSensorID defaults to -1, which is stored as FF FF FF FF.
				WriteIntToBuffer(_buffer, len+32+16,GetSensorID(device_index,sensor_index, 4096));
				
				WriteIntToBuffer(_buffer, len+32+16+4,0);
				
				// floatToIntBits keeps the IEEE-754 bit pattern, so a reader gets the exact float
				// back with intBitsToFloat. For example, -1.0f becomes 0xBF800000.
				val=Float.floatToIntBits(f);
				
				WriteIntToBuffer(_buffer, len+32+16+8,val);
				
				val=Float.floatToIntBits(fmin);
				
				WriteIntToBuffer(_buffer, len+32+16+12,val);

				val=Float.floatToIntBits(fmax);
				
				WriteIntToBuffer(_buffer, len+32+16+16,val);
				
				len+=68;
					
			}		

			for(int sensor_index =0; sensor_index< GetNumberOfSensors(device_index, 8192); sensor_index++){
				
				String s =GetSensorName(device_index,sensor_index, 8192);
				String u =GetSensorUnit(device_index,sensor_index, 8192);
				float f = GetSensorValue(device_index,sensor_index, 8192);
				float fmin = GetSensorMinValue(device_index,sensor_index, 8192);
				float fmax =GetSensorMaxValue(device_index,sensor_index, 8192);
				
				for (i=0; i<32; i++){
					_buffer[len+i]=0;
				}		
				
				try {
					text = s.getBytes("UTF-8");
					for (i=0; i<text.length; i++){
						_buffer[len+i]=text[i];
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				
				for (i=0; i<16; i++){
					_buffer[len+32+i]=0;
				}
				
				
				int id = GetSensorID(device_index,sensor_index, 8192);
				
				
				WriteIntToBuffer(_buffer, len+32+16,GetSensorID(device_index,sensor_index, 8192));
				
				WriteIntToBuffer(_buffer, len+32+16+4,0);
				
				val=Float.floatToIntBits(f);
				
				WriteIntToBuffer(_buffer, len+32+16+8,val);
				
				val=Float.floatToIntBits(fmin);
				
				WriteIntToBuffer(_buffer, len+32+16+12,val);

				val=Float.floatToIntBits(fmax);
				
				WriteIntToBuffer(_buffer, len+32+16+16,val);
					
				len+=68;
					
			}		
			
			for(int sensor_index =0; sensor_index< GetNumberOfSensors(device_index, 16384); sensor_index++){
				
				String s =GetSensorName(device_index,sensor_index, 16384);
				String u =GetSensorUnit(device_index,sensor_index, 16384);
				float f = GetSensorValue(device_index,sensor_index, 16384);
				float fmin = GetSensorMinValue(device_index,sensor_index, 16384);
				float fmax =GetSensorMaxValue(device_index,sensor_index, 16384);
				
				for (i=0; i<32; i++){
					_buffer[len+i]=0;
				}		
				
				try {
					text = s.getBytes("UTF-8");
					for (i=0; i<text.length; i++){
						_buffer[len+i]=text[i];
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				
				for (i=0; i<16; i++){
					_buffer[len+32+i]=0;
				}
				
				WriteIntToBuffer(_buffer, len+32+16,GetSensorID(device_index,sensor_index, 16384));
				
				WriteIntToBuffer(_buffer, len+32+16+4,0);
				
				val=Float.floatToIntBits(f);
				
				WriteIntToBuffer(_buffer, len+32+16+8,val);
				
				val=Float.floatToIntBits(fmin);
				
				WriteIntToBuffer(_buffer, len+32+16+12,val);

				val=Float.floatToIntBits(fmax);
				
				WriteIntToBuffer(_buffer, len+32+16+16,val);
				
				len+=68;
					
			}		
			
			for(int sensor_index =0; sensor_index< GetNumberOfSensors(device_index, 20480); sensor_index++){
				
				String s =GetSensorName(device_index,sensor_index, 20480);
				String u =GetSensorUnit(device_index,sensor_index, 20480);
				float f = GetSensorValue(device_index,sensor_index, 20480);
				float fmin = GetSensorMinValue(device_index,sensor_index, 20480);
				float fmax =GetSensorMaxValue(device_index,sensor_index, 20480);
				
				for (i=0; i<32; i++){
					_buffer[len+i]=0;
				}		
				
				try {
					text = s.getBytes("UTF-8");
					for (i=0; i<text.length; i++){
						_buffer[len+i]=text[i];
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				
				for (i=0; i<16; i++){
					_buffer[len+32+i]=0;
				}
				
				// Only class 20480 copies the unit string into its slot, cut at 16 bytes. The
				// other classes leave the unit slot zero.
				if(u!=null) {
					try {
						text = u.getBytes("UTF-8");
						for (i=0; i<text.length && i<16; i++){
							_buffer[len+32+i]=text[i];
						}
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				}						
				
				WriteIntToBuffer(_buffer, len+32+16,GetSensorID(device_index,sensor_index, 20480));
				
				WriteIntToBuffer(_buffer, len+32+16+4,0);
				
				val=Float.floatToIntBits(f);
				
				WriteIntToBuffer(_buffer, len+32+16+8,val);
				
				val=Float.floatToIntBits(fmin);
				
				WriteIntToBuffer(_buffer, len+32+16+12,val);

				val=Float.floatToIntBits(fmax);
				
				WriteIntToBuffer(_buffer, len+32+16+16,val);
				
				len+=68;
					
			}					
			
			for(int sensor_index =0; sensor_index< GetNumberOfSensors(device_index, 49152); sensor_index++){
				
				String s =GetSensorName(device_index,sensor_index, 49152);
				String u =GetSensorUnit(device_index,sensor_index, 49152);
				float f = GetSensorValue(device_index,sensor_index, 49152);
				float fmin = GetSensorMinValue(device_index,sensor_index, 49152);
				float fmax =GetSensorMaxValue(device_index,sensor_index, 49152);
				
				for (i=0; i<32; i++){
					_buffer[len+i]=0;
				}		
				
				try {
					text = s.getBytes("UTF-8");
					for (i=0; i<text.length; i++){
						_buffer[len+i]=text[i];
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				
				for (i=0; i<16; i++){
					_buffer[len+32+i]=0;
				}
				
				WriteIntToBuffer(_buffer, len+32+16,GetSensorID(device_index,sensor_index, 49152));
				
				WriteIntToBuffer(_buffer, len+32+16+4,0);
				
				val=Float.floatToIntBits(f);
				
				WriteIntToBuffer(_buffer, len+32+16+8,val);
				
				val=Float.floatToIntBits(fmin);
				
				WriteIntToBuffer(_buffer, len+32+16+12,val);

				val=Float.floatToIntBits(fmax);
				
				WriteIntToBuffer(_buffer, len+32+16+16,val);
				
				len+=68;
					
			}		
			
			for(int sensor_index =0; sensor_index< GetNumberOfSensors(device_index, 57344); sensor_index++){
				
				String s =GetSensorName(device_index,sensor_index, 57344);
				String u =GetSensorUnit(device_index,sensor_index, 57344);
				float f = GetSensorValue(device_index,sensor_index, 57344);
				float fmin = GetSensorMinValue(device_index,sensor_index, 57344);
				float fmax =GetSensorMaxValue(device_index,sensor_index, 57344);
				
				for (i=0; i<32; i++){
					_buffer[len+i]=0;
				}		
				
				try {
					text = s.getBytes("UTF-8");
					for (i=0; i<text.length; i++){
						_buffer[len+i]=text[i];
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				
				for (i=0; i<16; i++){
					_buffer[len+32+i]=0;
				}
				
				WriteIntToBuffer(_buffer, len+32+16,GetSensorID(device_index,sensor_index, 57344));
				
				WriteIntToBuffer(_buffer, len+32+16+4,0);
				
				val=Float.floatToIntBits(f);
				
				WriteIntToBuffer(_buffer, len+32+16+8,val);
				
				val=Float.floatToIntBits(fmin);
				
				WriteIntToBuffer(_buffer, len+32+16+12,val);

				val=Float.floatToIntBits(fmax);
				
				WriteIntToBuffer(_buffer, len+32+16+16,val);
				
				len+=68;
					
			}		
						
			for(int sensor_index =0; sensor_index< GetNumberOfSensors(device_index, 61440); sensor_index++){
				
				String s =GetSensorName(device_index,sensor_index, 61440);
				String u =GetSensorUnit(device_index,sensor_index, 61440);
				float f = GetSensorValue(device_index,sensor_index, 61440);
				float fmin = GetSensorMinValue(device_index,sensor_index, 61440);
				float fmax =GetSensorMaxValue(device_index,sensor_index, 61440);
				
				for (i=0; i<32; i++){
					_buffer[len+i]=0;
				}		
					
				try {
					text = s.getBytes("UTF-8");
					for (i=0; i<text.length; i++){
						_buffer[len+i]=text[i];
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
                    
				for (i=0; i<16; i++){
					_buffer[len+32+i]=0;
				}
				
				WriteIntToBuffer(_buffer, len+32+16,GetSensorID(device_index,sensor_index, 61440));
				
				WriteIntToBuffer(_buffer, len+32+16+4,0);
				
				val=Float.floatToIntBits(f);
				
				WriteIntToBuffer(_buffer, len+32+16+8,val);
				
				val=Float.floatToIntBits(fmin);
				
				WriteIntToBuffer(_buffer, len+32+16+12,val);

				val=Float.floatToIntBits(fmax);
				
				WriteIntToBuffer(_buffer, len+32+16+16,val);
				
				len+=68;
					
			}		

            
		}		

		// The key is 0, so the XOR pass below leaves every byte unchanged. The XOR starts at byte
		// 8, so the signature and length word stay readable either way.
		int key=0;
		
		// The length word at offset 4 keeps only the low 24 bits of the total length. For example,
		// a total of 484 is stored as 0x000001E4, and lengths of 16 MiB or more wrap.
		int crc=0x00FFFFFF & len;
		
		
		val=0;
		val+=crc;
		
		WriteIntToBuffer(_buffer, 4,val);
		
		//
		// XOR the data from byte 8 onward with the key.
		//
		for (i = 8; i < len; i++) {
			// Every byte from offset 8 to len-1 is XORed, which covers everything after the length
			// word.
			_buffer[i] ^= key;
		}           
		
		// Returns the number of bytes written. The exportLenght field is not updated here.
		return len;
		
	}
	
	

	
}
