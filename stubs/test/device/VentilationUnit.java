package device;

import com.velraria.core.PortReader;
import com.velraria.core.PortWriter;

import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;

/**
 * Stand-in for the ventilation unit that the com.velraria protocol talks to over a serial port,
 * a device these machines lack: the port is a pair of streams, and the unit answers each status
 * request (frame 0x51/0x01) with its sensor values (frame 0x51): temperature and its setting,
 * humidity and its index, CO2.
 */
public class VentilationUnit implements PortWriter, PortReader {

	private final PipedInputStream toPhone = new PipedInputStream(4096);

	private final PipedOutputStream unitSide;

	private final int temperature, setTemperature, humidity, humidityIndex, co2;

	public VentilationUnit(int temperature, int setTemperature, int humidity, int humidityIndex, int co2) throws IOException {
		unitSide = new PipedOutputStream(toPhone);
		this.temperature = temperature;
		this.setTemperature = setTemperature;
		this.humidity = humidity;
		this.humidityIndex = humidityIndex;
		this.co2 = co2;
	}

	@Override
	public int read(byte[] buffer) throws IOException {
		return toPhone.read(buffer);
	}

	@Override
	public synchronized void write(byte[] frame) throws IOException {
		if ((frame[2] & 0xFF) == 0x51) {
			byte[] answer = { (byte) 0xAA, 0x55, 0x51, 5, 0x01, (byte) (temperature << 4 | setTemperature),
					(byte) (humidity << 4 | humidityIndex), (byte) co2, 0 };
			int sum = 0;
			for (int i = 0; i < answer.length - 1; i++) {
				sum += answer[i] & 0xFF;
			}
			answer[answer.length - 1] = (byte) sum;
			unitSide.write(answer);
			unitSide.flush();
		}
	}
}
