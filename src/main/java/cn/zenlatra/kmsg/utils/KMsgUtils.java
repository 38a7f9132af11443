/*
 * Static helpers for a messaging client: network and Wi-Fi checks, little-endian packing of
 * shorts, ints and longs into byte arrays, and a device fingerprint. For the fingerprint,
 * readHardwareFile first has getHardwareAddress write its file when absent, from getCPUSerial and
 * getWifiMacAddress, falling back to keys in the hardware.sim asset through readConfigFile. The
 * file's bytes plus an optional suffix are then MD5-hashed. The byte helpers share the LENGTH_
 * constants, and each write method returns the count of bytes it wrote so a caller can advance its
 * offset.
 */
package cn.zenlatra.kmsg.utils;

import android.app.Service;
import android.content.Context;
import android.content.res.AssetManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;

import com.message.util.tools.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.security.MessageDigest;

public class KMsgUtils
{
	/**
	 * Byte widths of the packed types; the write methods return these as the offset advance.
	 */
	public static final int LENGTH_SHORT = 2;
	public static final int LENGTH_INTEGER = 4;
	public static final int LENGTH_LONG = 8;

	/**
	 * True when an active network exists and is available; whether it is connected is not checked.
	 * A null context gives false. A call whose argument has the static type Service binds to the
	 * stricter overload below instead.
	 */
	public static boolean isNetworkConnected(Context context)
	{

		boolean isNetWorkConnected = false;
		if (context != null)
		{
			ConnectivityManager mConnectivityManager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo mNetworkInfo = mConnectivityManager
					.getActiveNetworkInfo();
			if (mNetworkInfo != null)
			{
				isNetWorkConnected = mNetworkInfo.isAvailable();
			}
		}

		return isNetWorkConnected;
	}

	/**
	 * Needs the active network to be both connected and available; a null service gives false.
	 */
	public static boolean isNetworkConnected(Service context)
	{
		boolean isNetWorkConnected = false;
		if (context != null)
		{
			ConnectivityManager mConnectivityManager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
			if (mNetworkInfo != null)
			{
				isNetWorkConnected = mNetworkInfo.isConnected() && mNetworkInfo.isAvailable();
			}
		}

		return isNetWorkConnected;
	}

	/**
	 * Writes little-endian, least significant byte first at pIndex: 0x12345678 at index 0 gives
	 * bytes 78 56 34 12. pIndex+3 must lie within buf, else ArrayIndexOutOfBoundsException.
	 */
	public static int writeInteger(byte[] buf, int pIndex, int pInt)
	{
		buf[pIndex + LENGTH_INTEGER - 1] = (byte) ((pInt >>> 24) & 0xFF);
		buf[pIndex + LENGTH_INTEGER - 2] = (byte) ((pInt >>> 16) & 0xFF);
		buf[pIndex + LENGTH_INTEGER - 3] = (byte) ((pInt >>> 8) & 0xFF);
		buf[pIndex + LENGTH_INTEGER - 4] = (byte) ((pInt) & 0xFF);

		return LENGTH_INTEGER;
	}

	/**
	 * Same little-endian layout over eight bytes, pIndex through pIndex+7.
	 */
	public static int writeLong(byte[] buf, int pIndex, long pLong)
	{
		buf[pIndex + LENGTH_LONG - 1] = (byte) ((pLong >>> 56) & 0xFF);
		buf[pIndex + LENGTH_LONG - 2] = (byte) ((pLong >>> 48) & 0xFF);
		buf[pIndex + LENGTH_LONG - 3] = (byte) ((pLong >>> 40) & 0xFF);
		buf[pIndex + LENGTH_LONG - 4] = (byte) ((pLong >>> 32) & 0xFF);

		buf[pIndex + LENGTH_LONG - 5] = (byte) ((pLong >>> 24) & 0xFF);
		buf[pIndex + LENGTH_LONG - 6] = (byte) ((pLong >>> 16) & 0xFF);
		buf[pIndex + LENGTH_LONG - 7] = (byte) ((pLong >>> 8) & 0xFF);
		buf[pIndex + LENGTH_LONG - 8] = (byte) ((pLong) & 0xFF);

		return LENGTH_LONG;
	}

	/**
	 * Only the low 32 bits of pInt are kept, so 4294967295L gives FF FF FF FF, which
	 * readUnsignedInteger returns unchanged.
	 */
	public static int writeUnsignedInteger(byte[] buf, int pIndex, long pInt)
	{
		buf[pIndex + LENGTH_INTEGER - 1] = (byte) ((pInt >>> 24) & 0xFF);
		buf[pIndex + LENGTH_INTEGER - 2] = (byte) ((pInt >>> 16) & 0xFF);
		buf[pIndex + LENGTH_INTEGER - 3] = (byte) ((pInt >>> 8) & 0xFF);
		buf[pIndex + LENGTH_INTEGER - 4] = (byte) ((pInt) & 0xFF);

		return LENGTH_INTEGER;
	}

	/**
	 * Stores the low 16 bits little-endian; higher bits are dropped, so 0x12345 writes 45 23.
	 */
	public static int writeShort(byte[] buf, int pIndex, int pShort)
	{
		buf[pIndex + LENGTH_SHORT - 1] = (byte) ((pShort >>> 8) & 0xFF);
		buf[pIndex + LENGTH_SHORT - 2] = (byte) ((pShort) & 0xFF);

		return LENGTH_SHORT;
	}

	/**
	 * Inverse of writeInteger; each byte is masked with 0xFF so the sign of a Java byte does not
	 * spill into the higher bits.
	 */
	public static int readInteger(byte[] buf, int pIndex)
	{
		return (int) ((((int) buf[pIndex + 3]) & 0xFF) << 24 | (((int) buf[pIndex + 2]) & 0xFF) << 16
				| (((int) buf[pIndex + 1]) & 0xFF) << 8 | (((int) buf[pIndex]) & 0xFF));
	}

	public static long readLong(byte[] buf, int pIndex)
	{
		return (((long) buf[pIndex + 7]) & 0xFF) << 56 | (((long) buf[pIndex + 6]) & 0xFF) << 48
				| (((long) buf[pIndex + 5]) & 0xFF) << 40 | (((long) buf[pIndex + 4]) & 0xFF) << 32
				| (((long) buf[pIndex + 3]) & 0xFF) << 24 | (((long) buf[pIndex + 2]) & 0xFF) << 16
				| (((long) buf[pIndex + 1]) & 0xFF) << 8 | (((long) buf[pIndex]) & 0xFF);
	}

	/**
	 * The final 0xFFFFFFFFL mask undoes the int's sign: bytes FF FF FF FF read as 4294967295, not
	 * -1.
	 */
	public static long readUnsignedInteger(byte[] buf, int pIndex)
	{
		return ((long) ((((int) buf[pIndex + 3]) & 0xFF) << 24 | (((int) buf[pIndex + 2]) & 0xFF) << 16
				| (((int) buf[pIndex + 1]) & 0xFF) << 8 | (((int) buf[pIndex]) & 0xFF))) & 0xFFFFFFFFL;
	}

	/**
	 * The cast to short keeps the sign, so bytes FF 7F read as 0x7FFF = 32767 and FF FF as -1.
	 */
	public static short readShort(byte[] buf, int pIndex)
	{
		return (short) ((((int) buf[pIndex + 1]) & 0xFF) << 8 | (((int) buf[pIndex]) & 0xFF));
	}

	/**
	 * Returns the Settings.Secure ANDROID_ID string read through the service's content resolver.
	 */
	public static String getDeviceIDString(Service context)
	{
		String android_id = Settings.Secure.getString(context.getContentResolver(),
				Settings.Secure.ANDROID_ID);
		return (android_id);
	}

	/**
	 * Enables Wi-Fi only when it is off; closeWifi mirrors this for disabling.
	 */
	public static void openWifi(WifiManager wifiMgr)
	{
		if (!wifiMgr.isWifiEnabled())
		{
			wifiMgr.setWifiEnabled(true);
		}
	}

	public static void closeWifi(WifiManager wifiMgr)
	{
		if (wifiMgr.isWifiEnabled())
		{
			wifiMgr.setWifiEnabled(false);
		}
	}

	/***
	 * 读取文件内容，并返回MD5码
	 * @param inputPath 文件路径
	 * @param context 上下文
	 * @param _addstr 附加字符串，读文件后加上，不算在文件长度内
	 * @return	MD5码
	 */
	public static String readHardwareFile(String inputPath, Context context, String _addstr)
	{
		// Stays null when any step throws, including creating or reading the file, so callers get
		// null rather than an exception.
		String _ret = null;
		try
		{
			File _file = new File(inputPath);
			// The file works as a cache: it is filled once from hardware values, and later calls
			// hash what is already there.
			if(!_file.exists())
			{
				KMsgUtils.getHardwareAddress(context, _file);
			}
			FileInputStream fin = new FileInputStream(_file);
			MessageDigest digester = MessageDigest.getInstance("MD5");
			byte[] bytes = new byte[8192];
			int byteCount;
			// Reads 8192-byte blocks until read stops returning a positive count; an empty file
			// adds nothing to the digest.
			while ((byteCount = fin.read(bytes)) > 0)
			{
				digester.update(bytes, 0, byteCount);
			}
			if (_addstr != null)
			{
				// getBytes uses the platform default charset, so for non-ASCII suffixes the hash
				// depends on that charset.
				byte[] add_bytes = _addstr.getBytes();
				digester.update(add_bytes, 0, add_bytes.length);
			}
			byte[] digest = digester.digest();
			_ret = StringUtils.encodeHex(digest);
			fin.close();
		}
		catch (Exception e)
		{
		}
		return _ret;
	}

	/**
	 * Overwrites _file with "CPU:<serial>" followed directly by "WIFI:<mac>", with no separator.
	 * Throws IOException if the file cannot be opened or written.
	 */
	public static void getHardwareAddress(Context context, File _file)throws IOException
	{
		FileOutputStream fout = new FileOutputStream(_file);
		StringBuffer sBuf;
		String cpuAddress = KMsgUtils.getCPUSerial();
		// getCPUSerial returns this all-zero value when it finds no Serial line, so that case
		// falls back to the CPU key in the hardware.sim asset.
		if(cpuAddress != null &&cpuAddress.equals("0000000000000000"))
		{
			cpuAddress = KMsgUtils.readConfigFile(context, "hardware.sim", "CPU");
		}
		if (cpuAddress != null )
		{
			sBuf = new StringBuffer("CPU:");
			sBuf.append(cpuAddress);
			fout.write(sBuf.toString().getBytes());
		}

		String wifiAddress = KMsgUtils.getWifiMacAddress(context);
		// readConfigFile never returns null, so after this fallback a WIFI entry is always
		// written, holding the all-zero default if the asset lacks the key.
		if(wifiAddress== null )
		{
			wifiAddress = KMsgUtils.readConfigFile(context, "hardware.sim", "WIFI");
		}
		if (wifiAddress != null )
		{
			sBuf = new StringBuffer("WIFI:");
			sBuf.append(wifiAddress);
			fout.write(sBuf.toString().getBytes());
		}
		fout.close();
	}

	/**
	 * Returns the trimmed text after the first colon of the first line containing name, scanning
	 * at most 99 lines. With no colon, indexOf gives -1 and the whole line is taken. The all-zero
	 * default comes back when the asset is missing, unreadable or has no match.
	 */
	public static String readConfigFile(Context context, String configfile, String name)
	{
		String cpuAddress = "0000000000000000";
		try
		{
			AssetManager am = context.getAssets();
			InputStream in = am.open(configfile);
			InputStreamReader reader = new InputStreamReader(in);
			LineNumberReader input = new LineNumberReader(reader);
			for (int i = 1; i < 100; i++)
			{
				String line = input.readLine();
				if (line == null)
					break;
				// Matches name anywhere in the line, not only as a leading key.
				if (line.indexOf(name) > -1)
				{
					String strCPU = line.substring(line.indexOf(":") + 1,
							line.length());
					cpuAddress = strCPU.trim();
					break;
				}
			}
			in.close();
		}
		catch (Exception ex)
		{
		}
		return cpuAddress;
	}
	public static String getWifiMacAddress(Context context)
	{
		String macAddress = null;
		// A missing connection info leaves macAddress null, which leads into the retry below.
		WifiManager wifiMgr = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = (null == wifiMgr ? null : wifiMgr
				.getConnectionInfo());
		if (null != info)
		{
			macAddress = info.getMacAddress();
		}

		// With no address, Wi-Fi is enabled and read again after one second; it is switched off
		// again only if it was off before.
		if(macAddress== null )
		{
			boolean wasEnabled = wifiMgr.isWifiEnabled();
			KMsgUtils.openWifi(wifiMgr);
			try
			{
				// Blocks the calling thread for one second so the newly enabled radio can report
				// an address.
				Thread.sleep(1000);
				info = (null == wifiMgr ? null : wifiMgr
						.getConnectionInfo());
				if (null != info)
				{
					macAddress = info.getMacAddress();
				}
				if (!wasEnabled)
				{
					KMsgUtils.closeWifi(wifiMgr);
				}
			}
			catch(Exception ex)
			{

			}
		}

		return macAddress;

	}

	/**
	 * Runs cat /proc/cpuinfo and returns the trimmed text after the colon on the first line
	 * containing "Serial", reading no more than 99 lines. Returns the all-zero default when no
	 * line matches or on IOException; other exceptions propagate to the caller.
	 */
	public static String getCPUSerial()
	{
		String str = "", strCPU = "", cpuAddress = "0000000000000000";
		try
		{
			Process pp = Runtime.getRuntime().exec("cat /proc/cpuinfo");
			InputStreamReader ir = new InputStreamReader(pp.getInputStream());
			LineNumberReader input = new LineNumberReader(ir);
			for (int i = 1; i < 100; i++)
			{
				str = input.readLine();
				if (str == null)
					break;
				if (str.indexOf("Serial") > -1)
				{
					strCPU = str.substring(str.indexOf(":") + 1, str.length());
					cpuAddress = strCPU.trim();
					break;
				}
			}
			input.close();
			pp.destroy();
		}
		catch (IOException ex)
		{
			// 赋予默认值
			ex.printStackTrace();
		}
		return cpuAddress;
	}
}
