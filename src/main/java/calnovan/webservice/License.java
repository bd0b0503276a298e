/*
 * Validates the deployment license when constructed and throws ServletException to stop startup
 * when it fails. readLicenseFile reads the classpath resource calnovan.lic, and the constructor
 * splits its encoded line into a key prefix and ciphertext, decrypts it with LicenseDecryptor and
 * takes the serial number and expiry from the colon-separated result. The serial must end in gsvr
 * and start with a hardware address of this host, which getMacAddresses collects from the network
 * interfaces. On success the description and formatted expiry date are printed and written to the
 * servlet log.
 */
package calnovan.webservice;

import calnovan.utils.DateUtil;
import calnovan.utils.IOUtil;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;

public class License {
	private java.util.ArrayList macAddresses = null;
	private String description = null;
	private String serialNumber = null;
	private String expireDate = null;
	private ServletContext servletContext;

	public License(ServletContext sc) throws ServletException {
		this.macAddresses = null;
		this.description = null;
		this.serialNumber = null;
		this.expireDate = null;
		this.servletContext = sc;

		this.macAddresses = null;
		this.description = null;
		this.serialNumber = null;
		this.expireDate = null;

		// A file too short to supply the encoded line also ends in ServletException: the null line
		// makes substring fail inside the try below.
		String[] license = readLicenseFile();
		try {
			this.macAddresses = getMacAddresses();
			this.description = license[0];

			// The first 14 characters are the decryption key and the rest is ciphertext, e.g. a
			// 60-character line gives a 14-character key and 46 characters to decrypt.
			String aesKey = license[1].substring(0, 14);
			LicenseDecryptor decryptor = new LicenseDecryptor(aesKey);
			String licStr = decryptor.decrypt(license[1].substring(14));

			// Only field 0 (serial) and field 2 (expiry) are read; fewer than three fields throws
			// and is reported as an invalid license.
			String[] licInfo = licStr.split(":");

			this.serialNumber = licInfo[0];
			this.expireDate = licInfo[2];
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println(">>>>>>  Invalid license.jar file.");
			throw new ServletException("Invalid license.jar file.");
		}

		String productChk = this.serialNumber.substring(this.serialNumber
				.length() - 4);
		if (!productChk.equals("gsvr")) {
			System.out
					.println(">>>>>> Invalid license information.[product].");
			throw new ServletException(
					"Invalid license information.[product]");
		}

		// These 12 characters must match one of the strings from getMacAddresses, unless they
		// equal the fixed literal in the condition.
		String license_MacAddress = this.serialNumber.substring(0, 12);
		if ((!license_MacAddress.equals("123456789012"))
				&& (!this.macAddresses.contains(license_MacAddress))) {
			System.out.println(">>>>>>  Invalid license mac-address information.");
			throw new ServletException(
					"Invalid license information.[mac-address]");
		}

		String info = "";

		info = info + "========== License Information ==========\r\n";
		info = info + "Description: " + this.description + "\r\n";
		String expireDateStr = this.expireDate + "000000";
		info = info + "Expire Date: " + DateUtil.formatDate(expireDateStr)
				+ "\r\n";
		info = info + "=========================================\r\n";

		System.out.println(info);
		this.servletContext.log(info);
	}

	/**
	 * Skips the first line, returns the second as description and the third as the encoded
	 * license; either can be null if the file is shorter.
	 */
	private final String[] readLicenseFile() throws ServletException {
		String description = "";
		String license = "";
		BufferedReader licenseFileReader = null;
		try {
			licenseFileReader = new BufferedReader(new InputStreamReader(
					getClass().getClassLoader()
							.getResource("calnovan.lic").openStream()));

			// the first line is skipped
			licenseFileReader.readLine();
			description = licenseFileReader.readLine();
			license = licenseFileReader.readLine();
		} catch (Exception e) {
			System.out.println(">>>>>>  Can not find license.jar.");
			throw new ServletException("Can not find license.jar.");
		} finally {
			IOUtil.close(licenseFileReader);
			licenseFileReader = null;
		}

		return new String[] { description, license };
	}

	/**
	 * Builds an instance without reading or checking any license; every field stays null.
	 */
	License() {
	}

	/**
	 * Returns the host's hardware addresses with duplicates removed, each as uppercase hex with no
	 * separators, the 12-character form compared with the serial prefix.
	 */
	private static ArrayList getMacAddresses() throws java.net.SocketException {
		ArrayList ret = new ArrayList();

		Enumeration enumerationNi = NetworkInterface.getNetworkInterfaces();
		while (enumerationNi.hasMoreElements()) {
			NetworkInterface ni = (NetworkInterface) enumerationNi
					.nextElement();
			Enumeration enumerationAddress = ni.getInetAddresses();
			while (enumerationAddress.hasMoreElements()) {
				InetAddress address = (InetAddress) enumerationAddress
						.nextElement();

				NetworkInterface netInterface = NetworkInterface
						.getByInetAddress(address);

				byte[] mac = netInterface.getHardwareAddress();
				String strMacAddress = "";
				if (mac != null) {
					// Each byte becomes two hex digits, e.g. bytes 00 1A 2B 3C 4D 5E give
					// 001A2B3C4D5E.
					for (int i = 0; i < mac.length; i++) {
						strMacAddress += String.format("%02X%s", new Object[] {
								Byte.valueOf(mac[i]),
								i < mac.length - 1 ? "" : "" });
					}

					// Strings of four characters or fewer are dropped, as are interfaces with no
					// hardware address.
					if ((strMacAddress.length() > 4)
							&& (!ret.contains(strMacAddress))) {
						ret.add(strMacAddress);
					}
				}
			}
		}

		return ret;
	}
}
