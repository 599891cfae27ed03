/*
 * Drains the shared receive buffer of DataReceiver frame by frame and turns each frame into calls
 * on a ProtocolListener, updating the static fields of DeviceState along the way. Each frame is
 * removed from the front of the buffer: two header bytes, a command code, a length, a sub code, a
 * payload whose layout depends on the code, and one trailing byte. The length counts the sub code,
 * the payload and the trailing byte, so unknown codes can be skipped by it. The thread polls every
 * 50 ms while the buffer is empty, and the table turns two readings into a value for display
 * frames.
 */
package com.velraria.protocol;

import com.velraria.core.BaseThread;
import com.velraria.core.ByteSplitter;
import com.velraria.core.DataModel;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Locale;

/**
 * class command process
 */
public class CommandParser extends BaseThread {

	/**
	 * data process listener
	 */
	private ProtocolListener listener;
	
	/**
	 * Six by six grid indexed by getRowIndex and getColumnIndex; both return 0 to 5 for any int,
	 * so lookupValue stays inside the array.
	 */
	private static int table[][] = { { 1, 2, 3, 4, 5, 6 },
			{ 2, 2, 3, 4, 5, 6 }, { 3, 3, 3, 4, 5, 6 }, { 4, 4, 4, 4, 5, 6 },
			{ 5, 5, 5, 5, 5, 6 }, { 7, 6, 6, 6, 6, 6 } };
	
	/**
	 * Time of the last 0x30 to 0x33 command; it starts at construction, so no timeout can fire in
	 * the first 1.5 s.
	 */
	private long lastActivityTime = System.currentTimeMillis();

	public CommandParser(ProtocolListener listener) {
		super();
		this.listener = listener;
	}
	
	@Override
	public void run() {
		super.run();
		try {
			while (!stopped) {
				synchronized (this) {
					if (paused) {
						try {
							wait();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					} 

					if (DataReceiver.receivedBytes.size() > 0) {
						this.parseCommands();
					} else {
						Thread.sleep(50);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Codes 0x30 to 0x33 refresh the activity time. Any other code arriving more than 1500 ms
	 * after the last of those sets DeviceState.level to 2, e.g. a 0x51 frame 1600 ms later.
	 * Because catalog comes from a signed byte, codes from 0x80 up are negative and always count
	 * as other.
	 */
	private void checkTimeout(int command) {
		if (command >= 0x30 && command <= 0x33) {
			lastActivityTime = System.currentTimeMillis();
		} else {
			if (System.currentTimeMillis() - lastActivityTime > 1500) {
				DeviceState.level = 2;
			}
		}
	}

	/**
	 * Parses only as many frames as FrameScanner.countFrames reports at the start, so bytes added
	 * later wait for the next call.
	 */
	public void parseCommands() {
		int count = FrameScanner.countFrames(DataReceiver.receivedBytes);

		for (int i = 0; i < count; i++) { // loop ending according to commands count.
			try {
				DataReceiver.receivedBytes.remove(0); // discard header.
				DataReceiver.receivedBytes.remove(0); // discard header.
				// The removed Byte unboxes to a signed int, which is why the high codes below are
				// matched through (byte) casts.
				int catalog = DataReceiver.receivedBytes.remove(0); // command code.
				int length = DataReceiver.receivedBytes.remove(0); // command length.
				int subCatalog = DataReceiver.receivedBytes.remove(0); // command sub code.
				
				//If device communication is interrupted for a long period of time, the note on the failure.
				this.checkTimeout(catalog);
				switch (catalog) {
				    // Bit fault 
					case (byte) 0xE1:
					{
						DataReceiver.receivedBytes.remove(0);
						DataReceiver.receivedBytes.remove(0);
						int errorCode = 0xFF & DataReceiver.receivedBytes.remove(0); // Because each byte with symbols, you need to do and processing
						int err2 = 0xFF & DataReceiver.receivedBytes.remove(0); // Because each byte with symbols, you need to do and processing
						int err3 = 0xFF & DataReceiver.receivedBytes.remove(0); // Because each byte with symbols, you need to do and processing
						
						// After two skipped bytes, each byte is read as two decimal digits:
						// toHexString turns 0x25 into "25", parsed as 25, divided by ten to "2.5",
						// and the point dropped gives "25", split into 2 and 5; 0x05 gives "05",
						// so 0 and 5.
						String f2 = String.valueOf(Integer.valueOf(Integer.toHexString(err2))
								/ 10.0f).replace(".", "");
						String f3 = String.valueOf(Integer.valueOf(Integer.toHexString(err3))
								/ 10.0f).replace(".", "");

						// The third byte's digits are passed before the second's. A byte with a
						// hex digit above 9 makes valueOf throw, which ends this parse batch.
						listener.setAlarm(errorCode, Integer.valueOf(f3.substring(0, f3.length() / 2)),
								Integer.valueOf(f3.substring(f3.length() / 2, f3.length())),
								Integer.valueOf(f2.substring(0, f2.length() / 2)),
								Integer.valueOf(f2.substring(f2.length() / 2, f2.length())));
					}
						break;
					case (byte) 0xFF:
						switch (subCatalog)
						{
							case 0x01:
							{
								// Length includes the sub code and the trailing byte, so the text
								// is length minus two bytes, decoded with the platform default
								// charset.
								length -= 2;
								byte[] message = new byte[length];
								for (int k = 0; k < length; k++) {
									message[k] = DataReceiver.receivedBytes.remove(0);
								}
								listener.showMessage(new String(message));
							}
								break;
							case 0x02:
							{
								// Same field split as code 0x51, but the third byte is passed
								// whole with 0 as the last argument, and responseReceived is left
								// untouched.
								byte sa = DataReceiver.receivedBytes.remove(0);
								int sensorCurrent = ByteSplitter.firstPart(sa);
								int sensorSet = ByteSplitter.secondPart(sa);
								byte sb = DataReceiver.receivedBytes.remove(0);
								int sensorHumi = ByteSplitter.firstPart(sb);
								int sensorIdx = ByteSplitter.secondPart(sb);
								int sensorCo2 = DataReceiver.receivedBytes.remove(0) & 0xFF;
								listener.setSensorValues(sensorHumi, sensorIdx, sensorCurrent, sensorSet, sensorCo2, 0);
							}
								break;
							case 0x03:
								// No payload is read; only the trailing byte is consumed after the
								// switch.
								CommandSender.respond();
								break;
							default:
								break;
						}
						break;
					case 0x30: // host start and shutdown
						if(subCatalog == 0x01)
						{
							// Power-on clears the stored programs before status is set. 0x30
							// frames with other sub codes only refresh the activity time.
							DeviceState.reset();
							DeviceState.status = 8193;
							listener.setPowerOn(true);
						}
						else if(subCatalog == 0x02)
						{
							DeviceState.status = 8198;
							listener.setPowerOn(false);
						}
						break;
					case 0x31: // Temperature range of indoor
						if(subCatalog == 0x01)
						{
							// Each of the two bytes is split by ByteSplitter. The call at 161
							// passes current and load first, then min and max.
							byte d1 = DataReceiver.receivedBytes.remove(0);
							int min = ByteSplitter.firstPart(d1);
							int max = ByteSplitter.secondPart(d1);
							
							byte d2 = DataReceiver.receivedBytes.remove(0);
							int cur = ByteSplitter.firstPart(d2);
							int load = ByteSplitter.secondPart(d2);
							
							listener.setZone(cur, load, min, max);
						}
						else if(0x02 == subCatalog)
						{
							// Bit 7 picks shutdown or start and bit 6 picks the level: 0xC0
							// resets, powers on and sets level 1, while 0x00 sets shutdown status
							// and level 2 without telling the listener.
							int err1 = (DataReceiver.receivedBytes.remove(0) & 0xFF);
							int err2 = (err1 & 0x80) >>> 7; // Machine is running(01) or shutdown(00) 
							if (err2 == 0) {
								DeviceState.status = 8198;// Shutdown
							} else if (err2 == 1) {
								// Start (reset)
								DeviceState.reset();
								DeviceState.status = 8193;// Start
								listener.setPowerOn(true);
							}
							err2 = (err1 & 0x40) >>> 6; // Working mode (01) or default mode(00) 
							if (err2 == 0) {
								DeviceState.level = 2;
							} else if (err2 == 1) {
								DeviceState.level = 1;
							}
						}
						break;
					case 0x32: // program
						// The payload is an index byte, then (length - 5) / 2 two-byte points,
						// then two more bytes; e.g. length 11 gives 3 points.
						DeviceState.status = 8194;
						DataModel.Program program = new DataModel.Program();
						int tempH = 0;
						program.index = (0xFF & DataReceiver.receivedBytes.remove(0));
							for (int k = 0; k < (length - 5) / 2 ; k++) {
							DataModel.Point point = new DataModel.Point();
							int err1 = DataReceiver.receivedBytes.remove(0) & 0xFF;
							int err2 = DataReceiver.receivedBytes.remove(0) & 0xFF;
							// With bit 7 clear the value is the second byte; with it set the value
							// is 12 bits from the low nibble of the first byte and the second
							// byte, e.g. 0x83 0x20 gives 0x320 = 800. Bit 6 is the flag either
							// way, and tempH keeps the width of the last point, or 0 if there are
							// none.
							int err3 = err1 & 0x80;
							if (err3 == 0) {
								point.flag = (err1 & 0x40) >>> 6;
								point.value = err2;
								tempH = 0xFF;
							} else if (err3 == 0x80) {
								point.flag = (err1 & 0x40) >>> 6;
								err1 = err1 & 0x0f;
								point.value = err1 << 8 | err2;
								tempH = 0xFFF;
							} 
							program.points.add(point);
						}
						// Only bit 7 of the last byte is used; the listener gets true when it is
						// clear.
						int bt1 = DataReceiver.receivedBytes.remove(0)  & 0xFF;
						int bt2 = (DataReceiver.receivedBytes.remove(0) & 0x80) >>> 7;
						listener.setProgram(program, bt1, bt2 == 0 ,0,tempH);
						break;
					case 0x33: // temp of running state
						DeviceState.status = 8198;
						// Reads the running and target values as unsigned bytes, skipping the byte
						// between them.
						int tempRunning = DataReceiver.receivedBytes.remove(0) & 0xFF;// temp of running state
						DataReceiver.receivedBytes.remove(0);
						int targetTemp = DataReceiver.receivedBytes.remove(0) & 0xFF;
						
						listener.setLevel(tempRunning,targetTemp);
						break;
					case 0x40: // mode select
						// The sub code is the mode itself; no payload is read.
						listener.setMode(subCatalog);
						break;
					case 0x41:
						DataReceiver.receivedBytes.remove(0);
						DataReceiver.receivedBytes.remove(0);
						int seq = DataReceiver.receivedBytes.remove(0) & 0xFF;
						int p1 = DataReceiver.receivedBytes.remove(0) & 0xFF;
						int p2 = DataReceiver.receivedBytes.remove(0) & 0xFF;
						
						// Same two-digit split as code 0xE1: for p1 = 0x12 and p2 = 0x34 the
						// listener gets seq, 3, 4, 1, 2, with the second byte's digits first.
						String f1 = String.valueOf(Integer.valueOf(Integer.toHexString(p1))
								/ 10.0f).replace(".", "");
						String f2 = String.valueOf(Integer.valueOf(Integer.toHexString(p2))
								/ 10.0f).replace(".", "");
	
						String f01 = f1.substring(0, f1.length() / 2);
						String f02 = f1.substring(f1.length() / 2, f1.length());
						String s01 = f2.substring(0, f2.length() / 2);
						String s02 = f2.substring(f2.length() / 2, f2.length());
						
						listener.setTime(seq, Integer.valueOf(s01), Integer.valueOf(s02),
								Integer.valueOf(f01), Integer.valueOf(f02));
						break;
					case 0x42:
					{
						int switchHigh = DataReceiver.receivedBytes.remove(0) & 0xFF;
						// The low nibble of the first byte is the high part of a 12-bit count and
						// bit 4 is the switch: 0x1A 0x2C gives on and 0xA * 256 + 0x2C = 2604
						// minutes.
						int minutes = ((switchHigh & 0x0F) << 8) + (DataReceiver.receivedBytes.remove(0) & 0xFF);
						listener.setSwitch((switchHigh >>> 4 & 1) == 1, minutes);
					}
						break;
					case 0x43:
						// Length 7 carries five bytes. The top bit of the first is the error flag,
						// its low seven bits and the next byte form totalOff (up to 32767), and
						// the table lookup uses totalOff and currentValue.
						if(7 == length)
						{
							int flags = DataReceiver.receivedBytes.remove(0) & 0xFF;
							int totalOff = ((flags & 0x7F) << 8) + (DataReceiver.receivedBytes.remove(0) & 0xFF);
							int totalOn = DataReceiver.receivedBytes.remove(0) & 0xFF;
							int currentValue = DataReceiver.receivedBytes.remove(0) & 0xFF;
							int errorCode = DataReceiver.receivedBytes.remove(0) & 0xFF;
							listener.setDisplayStatus((flags >>> 7 & 1) == 1, errorCode, totalOn, totalOff, currentValue,
									lookupValue(totalOff, currentValue), 10);
						}
						else if(3 == length)
						{
							// Length 3 carries one byte: its top bit picks the name array and its
							// low seven bits index it.
							int display = DataReceiver.receivedBytes.remove(0) & 0xFF;
							int displayIndex = display & 0x7F;
							if((display >>> 7 & 0xFF) == 0)
							{
								listener.setDisplayStatus(true, 0, 0, 0, 0, 0, DeviceState.modeNames[displayIndex]);
							}
							else
							{
								listener.setDisplayStatus(true, 0, 0, 0, 0, 0, DeviceState.speedNames[displayIndex]);
							}
						}
						break;
					case 0x51: // 获取传感器测量值
						// Setting this flag ends the request loop started by
						// ConnectionManager.startHeartbeat.
						DataModel.responseReceived = true;
						byte ba = DataReceiver.receivedBytes.remove(0);
						int current = ByteSplitter.firstPart(ba); // 室内环境温度
						int set = ByteSplitter.secondPart(ba); // 设定温度
						byte bb = DataReceiver.receivedBytes.remove(0);
						int humi = ByteSplitter.firstPart(bb); // 室内环境湿度
						int idx = ByteSplitter.secondPart(bb); // 设定湿度
						int co2 = DataReceiver.receivedBytes.remove(0) & 0xFF; // 室内二氧化碳浓度
						// The third byte is split into low and high nibbles for the last two
						// arguments, e.g. 0x35 gives 5 and 3.
						listener.setSensorValues(humi,idx,current,set,co2 & 0x0F,(co2 & 0xF0) >>> 4);
						break;
					case 0x52: // result value
						// Any other length leaves the payload unread; only the trailing-byte
						// removal after the switch runs.
						if(0x04 != length)
						{
							break;
						}
						ArrayList<DataModel.Point> indicators = new ArrayList<DataModel.Point>();
						for(int ii=0;ii<2;ii++)
						{
							DataModel.Point item = new DataModel.Point();
							// Each of the two bytes gives a 7-bit value, plus flag 1 when bit 7 is
							// set, e.g. 0x85 gives value 5 and flag 1.
							int ii1 = DataReceiver.receivedBytes.remove(0) & 0xFF;
							item.value = ii1 & 0x7F;
							if(ii1 > 0x7F)
							{
								item.flag = 1;
							}
							
							indicators.add(item);
						}
						listener.setIndicators(indicators);
						break;
					case 0x54:
						// Skips two bytes, then passes the code byte and the digit pairs of the
						// next two bytes, the last byte's digits first, as in 0x41.
						DataReceiver.receivedBytes.remove(0); 
						DataReceiver.receivedBytes.remove(0);
						
						int onoff = DataReceiver.receivedBytes.remove(0) & 0xFF;
						int onoffh = DataReceiver.receivedBytes.remove(0) & 0xFF;
						int onoffl = DataReceiver.receivedBytes.remove(0) & 0xFF;
						
						String o1 = String.valueOf(Integer.valueOf(Integer.toHexString(onoffh))
								/ 10.0f).replace(".", "");
						String o2 = String.valueOf(Integer.valueOf(Integer.toHexString(onoffl))
								/ 10.0f).replace(".", "");
	
						String o01 = o1.substring(0, o1.length() / 2);
						String o02 = o1.substring(o1.length() / 2, o1.length());
						String po01 = o2.substring(0, o2.length() / 2);
						String po02 = o2.substring(o2.length() / 2, o2.length());
						listener.setErrorCode(onoff, Integer.valueOf(po01), Integer.valueOf(po02), Integer.valueOf(o01), Integer.valueOf(o02));
						break;
					case 0x50: // ventilation: cur/set
						// Length 2 has no payload and reports all zeros; length 3 skips its one
						// byte without notifying.
						if(2 == length)
						{
							listener.setVentilation(0, 0, 0, false,0);
						}
						else if(3 == length)
						{
							DataReceiver.receivedBytes.remove(0);
						}
						break;
					case 0x53:
						int onoff_c = DataReceiver.receivedBytes.remove(0) & 0xFF;
						int onoff_ch = DataReceiver.receivedBytes.remove(0) & 0xFF;
						int onoff_cl = DataReceiver.receivedBytes.remove(0) & 0xFF;
						int onoff_set = DataReceiver.receivedBytes.remove(0) & 0xFF;
						int onoff_hex = DataReceiver.receivedBytes.remove(0) & 0xFF;
						// Bit 1 of the fifth byte gives the boolean, true when clear, and bits 6
						// and 7 give a mode of 0 to 3. The two middle bytes are added, and the set
						// value is scaled by a tenth.
						int onoff_onoff = (onoff_hex & 0x02) >>> 1;
						int onoff_mode = (onoff_hex & 0xC0) >>> 6;
						
						listener.setVentilation(onoff_c,onoff_ch + onoff_cl, onoff_set / 10.0f,0 == onoff_onoff,onoff_mode);
						break;
					case 0x70:
						// discard. 
						DataReceiver.receivedBytes.remove(0);
						break;
					case 0x71: // receive time
						// Same layout as 0x54: two skipped bytes, a code byte and two digit pairs,
						// with month digits passed before year digits.
						DataReceiver.receivedBytes.remove(0);
						DataReceiver.receivedBytes.remove(0);
						
						int c = DataReceiver.receivedBytes.remove(0) & 0xFF;
						int year = DataReceiver.receivedBytes.remove(0) & 0xFF;
						int month = DataReceiver.receivedBytes.remove(0) & 0xFF;
						
						String y = String.valueOf(Integer.valueOf(Integer.toHexString(year))
								/ 10.0f).replace(".", "");
						String m = String.valueOf(Integer.valueOf(Integer.toHexString(month))
								/ 10.0f).replace(".", "");
	
						String y_f = y.substring(0, y.length() / 2);
						String y_l = y.substring(y.length() / 2, y.length());
						String m_f = m.substring(0, m.length() / 2);
						String m_l = m.substring(m.length() / 2, m.length());
						listener.setStatus(c, Integer.valueOf(m_f), Integer.valueOf(m_l), Integer.valueOf(y_f), Integer.valueOf(y_l));
						break;
					case 0x73: // set status
						int settingsH = (DataReceiver.receivedBytes.remove(0) & 0xFF) ;
						// Bits 4 and 5 of the first byte pick the kind. 0 reads a target from two
						// digit bytes, e.g. 0x25 0x05 gives (25 * 10 + 5) / 10 = 25.5. 1 and 2
						// skip two bytes and report zone 1 or 2, and 3 reads nothing more.
						settingsH = (settingsH & 0xff) >>> 4;
						settingsH = settingsH & (0x03);
						if(0 == settingsH)
						{
							int tempsetH = DataReceiver.receivedBytes.remove(0) & 0xFF;
							int tempsetL = DataReceiver.receivedBytes.remove(0) & 0xFF; 
							
							tempsetH = Integer.valueOf(Integer.toHexString(tempsetH));
							tempsetL = Integer.valueOf(Integer.toHexString(tempsetL));
							
							listener.setTargetTemperature((tempsetH * 10 + tempsetL) / 10.0f, 0);
						}
						else if(1 == settingsH)
						{
							DataReceiver.receivedBytes.remove(0);
							DataReceiver.receivedBytes.remove(0);
							
							listener.setTargetTemperature(0, 1);
						}
						else if(2 == settingsH)
						{
							DataReceiver.receivedBytes.remove(0);
							DataReceiver.receivedBytes.remove(0);
							
							listener.setTargetTemperature(0, 2);
						}
						break;
					case 0x72: // status of machine
						int statusc = (DataReceiver.receivedBytes.remove(0) & 0xFF) ;
						// Bit 7 is power (true when clear), bits 5 and 6 are the mode and bit 4 is
						// the error flag; two more bytes are read only when that flag is clear.
						int status_on = (statusc & 0x80) >>> 7;
						int status_mode = (statusc & 0x60) >>> 5;
						int status_error = (statusc >>> 4) & (0x01);
						float temp_with_point = 0;
						int temp = 0;
						if(0 == status_error)
						{
							int status_temph = DataReceiver.receivedBytes.remove(0) & 0xFF;
							int status_templ = DataReceiver.receivedBytes.remove(0) & 0xFF;
							// A high byte above 200 gives no callback. Otherwise a 16-bit value
							// below 200 reports state 1, a value from 1300 up reports state 2, and
							// values between are shown as value / 100 + 30.
							if(status_temph <= 200)
							{
								temp = (status_temph << 8) + status_templ;
								if(temp < 200)
								{
									listener.setOperatingState(0 == status_on, 0 == status_error, 0, status_mode, 1);
								}
								else if(temp >= 1300)
								{
									listener.setOperatingState(0 == status_on, 0 == status_error,0, status_mode, 2);
								}
								else
								{
									// Adding one keeps FLOOR rounding from losing a tenth: 410
									// would give 34.1f, stored as 34.0999..., and format as 34,
									// while 411 gives 34.11 and formats as 34.1.
									if(temp % 10 == 0)
									{
										temp += 1;
									}
									temp_with_point = temp / 100.0f + 30.0f;
								    //小数点后一位
									float tmp = temp_with_point;
								    // Locale.ROOT makes the separator a point that Float.valueOf
								    // can parse, with at most one fraction digit, always rounded
								    // down.
								    DecimalFormat df = new DecimalFormat("0.#", DecimalFormatSymbols.getInstance(Locale.ROOT));
								    df.setMaximumFractionDigits(1);
								    df.setGroupingSize(0);
								    df.setRoundingMode(RoundingMode.FLOOR);
								    
								    tmp = Float.valueOf(df.format(tmp));
									// normal.
									listener.setOperatingState(0 == status_on, 0 == status_error,tmp, status_mode, 0);
								}
							}
						}
						break;
					case (byte) 0xD0:
						// Matched through a byte cast like 0xE1 and 0xFF; no payload is read.
						listener.reset();
						break;
					default:
						// Unknown codes skip their payload by the length, which also counts the
						// sub code and the trailing byte.
						for(int ii=0;ii<length-2;ii++)
						{
							DataReceiver.receivedBytes.remove(0); // discard. 
						}
						break;
				}

				// Consumes the trailing byte of every frame, whatever branch ran.
				DataReceiver.receivedBytes.remove(0);
			} catch(Exception e)
			{
				e.printStackTrace();
				// On any exception, such as a short buffer or a digit string that cannot be
				// parsed, this batch stops and the remaining bytes stay in the buffer for the next
				// pass of run.
				break;
			}
		}

	}

	/**
	 * Maps the first argument to a row and the second to a column, e.g. (125, 87) gives row 1,
	 * column 2 and the value 3. Case 0x43 passes totalOff and currentValue.
	 */
	public static int lookupValue(int co2Value, int humidityValue) {
		int x = getRowIndex(co2Value);
		int y = getColumnIndex(humidityValue);
		return table[x][y];
	}

	/**
	 * Half-open bands: below 120 is row 0, 180 and up is row 5, with band edges at 130, 140 and
	 * 160.
	 */
	public static int getRowIndex(int co2Value) {
		int rowIndex = 0;

		if (co2Value < 120) {
			rowIndex = 0;
		} else if (co2Value >= 120 && co2Value < 130) {
			rowIndex = 1;
		} else if (co2Value >= 130 && co2Value < 140) {
			rowIndex = 2;
		} else if (co2Value >= 140 && co2Value < 160) {
			rowIndex = 3;
		} else if (co2Value >= 160 && co2Value < 180) {
			rowIndex = 4;
		} else if (co2Value >= 180) {
			rowIndex = 5;
		}
		return rowIndex;
	}

	/**
	 * Closed bands on integers: below 80 is column 0 and 110 and up is column 5, so every int maps
	 * to a column from 0 to 5.
	 */
	public static int getColumnIndex(int humidityValue) {
		int columnIndex = 0;

		if (humidityValue < 80) {
			columnIndex = 0;
		} else if (humidityValue >= 80 && humidityValue <= 84) {
			columnIndex = 1;
		} else if (humidityValue >= 85 && humidityValue <= 89) {
			columnIndex = 2;
		} else if (humidityValue >= 90 && humidityValue <= 99) {
			columnIndex = 3;
		} else if (humidityValue >= 100 && humidityValue <= 109) {
			columnIndex = 4;
		} else if (humidityValue >= 110) {
			columnIndex = 5;
		}
		return columnIndex;
	}
}
