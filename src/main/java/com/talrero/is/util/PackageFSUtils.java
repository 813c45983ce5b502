/*
 * Builds an IData tree describing one package folder under the server's packages directory,
 * descending through every subdirectory. getPackageResourceTree checks the name, fills the root
 * entry with setProperties and hands it to recurseDirectoryContents. That method gives each child
 * its own entry and attaches name-sorted "directories" and "files" arrays to the parent.
 * setProperties records file system attributes for every entry, and for regular files also a text
 * flag, the contents, a Base64 checksum and, for .jar files, the manifest's main attributes.
 * contentIsText and isCharacterTextOrBinary decide the text flag from the first bytes of each
 * file.
 */
package com.talrero.is.util;

import com.wm.app.b2b.server.PackageManager;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.util.SecurityUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarInputStream;
import java.util.jar.Manifest;

import org.apache.commons.io.FilenameUtils;

public class PackageFSUtils {

	public static IData getPackageResourceTree(String packageName,
			boolean includeBinaryContent) throws ServiceException {

		File packageDir = com.wm.app.b2b.server.PackageManager.getPackageDir();
		String packageDirectory = packageDir.getAbsolutePath();
		File pkg = new File(packageDir, packageName);
		try {
			String basePath = packageDir.getCanonicalPath();
			String pkgPath = pkg.getCanonicalPath();
			// Canonical paths resolve ".." and links, so "../other" or an empty name, which
			// resolves to the packages directory itself, fails this prefix check.
			if (!pkgPath.startsWith(basePath + File.separator)) {
				throw new ServiceException("Invalid package name: " + packageName);
			}
		} catch (IOException e) {
			throw new ServiceException(e);
		}

		IData packageInfo = IDataFactory.create();
		// The root entry gets the same properties as any child, then receives its children below.
		setProperties(pkg, packageInfo, packageDirectory, includeBinaryContent);
		recurseDirectoryContents(pkg, packageInfo, packageDirectory,
				includeBinaryContent);
		return packageInfo;

	}

	private static void recurseDirectoryContents(File dir,
			IData parentDirData, String packageDirectory,
			boolean includeBinaryContent) throws ServiceException {

		// listFiles gives no guaranteed order, which is why both child arrays are sorted by name
		// below.
		File[] files = dir.listFiles();
		List<IData> childFiles = new ArrayList<IData>();
		List<IData> childDirs = new ArrayList<IData>();
		// Directories are handled depth first, so each subtree is complete before it is added to
		// childDirs.
		for (File file : files) {

			if (file.isDirectory()) {
				IData dirData = IDataFactory.create();
				setProperties(file, dirData, packageDirectory,
						includeBinaryContent);
				recurseDirectoryContents(file, dirData, packageDirectory,
						includeBinaryContent);
				childDirs.add(dirData);
			} else {
				IData fileData = IDataFactory.create();
				setProperties(file, fileData, packageDirectory,
						includeBinaryContent);
				childFiles.add(fileData);
			}
		}

		IDataCursor parentDirCursor = parentDirData.getCursor();

		// The "directories" and "files" keys are set only when non-empty, so a reader must treat
		// an absent key as no children.
		if (childDirs.size() > 0) {
			IData[] dirArray= childDirs.toArray(new IData[0]);
			IDataUtil.sortIDataArrayByKey(dirArray, "name", 0,false);
			IDataUtil.put(parentDirCursor, "directories",
	        IDataUtil.sortIDataArrayByKey(dirArray, "name", 0,false));
        }

        if (childFiles.size() > 0) {
			IData[] fileArray = childFiles.toArray(new IData[0]);
			IDataUtil.sortIDataArrayByKey(fileArray, "name", 0,false);
			IDataUtil.put(parentDirCursor, "files",
	        IDataUtil.sortIDataArrayByKey(fileArray, "name", 0,false));
        }
        
        parentDirCursor.destroy();

	}

	private static void setProperties(File file, IData data,
			String packageDirectory, boolean includeBinaryContent)
			throws ServiceException {

		// Both flags can be false, for example when the file vanished after being listed.
		final boolean isFile = file.isFile();

		boolean isDirectory = file.isDirectory();

		IDataCursor fileCursor = data.getCursor();

		
		IDataUtil.put(fileCursor, "name", file.getName());
		IDataUtil.put(fileCursor, "path", file.getAbsolutePath());
		IDataUtil.put(fileCursor, "packageDirectory", packageDirectory);
		IDataUtil.put(fileCursor, "isDirectory", isDirectory);
		IDataUtil.put(fileCursor, "isFile", isFile);
		IDataUtil.put(fileCursor, "isHidden", file.isHidden());
		IDataUtil.put(fileCursor, "totalSpace", file.getTotalSpace());
		IDataUtil.put(fileCursor, "lastModified", file.lastModified());
		IDataUtil.put(fileCursor, "length", file.length());
		IDataUtil.put(fileCursor, "canExecute", file.canExecute());
		IDataUtil.put(fileCursor, "canRead", file.canRead());
		IDataUtil.put(fileCursor, "canWrite", file.canWrite());
		try {
			BasicFileAttributes attr = java.nio.file.Files.readAttributes(
					file.toPath(), BasicFileAttributes.class);

			FileTime fileTime = attr.creationTime();

			// "created" is left out when the file system reports no creation time or zero.
			if (fileTime != null && fileTime.toMillis() != 0) {
				IDataUtil.put(fileCursor, "created", fileTime.toMillis());
			}

		} catch (IOException e) {
			throw new ServiceException(e);
		}

		if (isFile) {

			boolean contentIsText = contentIsText(file, true);
			IDataUtil.put(fileCursor, "contentIsText", contentIsText);
			try {
				// The whole file is read into memory even when contents are not kept, because the
				// checksum needs every byte.
				byte[] fileContent = java.nio.file.Files
						.readAllBytes(file.toPath());
				// This reduces to text files always, binary files only when includeBinaryContent
				// is set, and both are decoded with the platform default charset.
				if (contentIsText || (!contentIsText && includeBinaryContent)) {
					IDataUtil.put(fileCursor, "contents", new String(fileContent));
				}

				//computing the checksum of the file contents.
				MessageDigest md = MessageDigest.getInstance(SecurityUtil.getReplacementForMd5());
				md.update(fileContent);
				IDataUtil.put(fileCursor, "checksum",Base64.getEncoder().encodeToString(md.digest()));

			} catch (NoSuchAlgorithmException | IOException e) {
				throw new ServiceException(e);
			}

			// lets look for jar manifest properties
			if (isJar(file)) {
				setManifestProperties(file, fileCursor);
			}
		}

		fileCursor.destroy();

	}

	private static boolean isJar(File file) {
		// Only a lowercase "jar" extension matches, so "lib.JAR" gets no manifest properties.
		String ext = FilenameUtils.getExtension(file.getAbsolutePath());
		return ("jar".equals(ext));
	}

	private static void setManifestProperties(File file,
			IDataCursor fileCursor) {

		// Any I/O error is swallowed, and the entry then simply lacks jarManifestProperties.
		try (InputStream stream = new FileInputStream(file)) {

			JarInputStream jarStream = new JarInputStream(stream);
			Manifest mf = jarStream.getManifest();
			if (mf != null) {
				Attributes attrs = mf.getMainAttributes();
				if (attrs != null) {
					IData jarData = IDataFactory.create();
					IDataCursor jarCursor = jarData.getCursor();
					// jarData is placed in the file entry first, and then its cursor fills it with
					// each main attribute name and value as strings.
					IDataUtil.put(fileCursor, "jarManifestProperties", jarData);
					Iterator it = attrs.keySet().iterator();
					while (it.hasNext()) {
						Attributes.Name attrName = (Attributes.Name) it.next();
						String attrValue = attrs.getValue(attrName);
						IDataUtil.put(jarCursor, attrName.toString(), attrValue);
					}

					jarCursor.destroy();

				}
			}

			try {
				jarStream.close();
			} catch (IOException e) {
			}

		} catch (IOException ex) {
		}

	}

	private static boolean contentIsText(final File file,
			final boolean acceptUTF8encoding) throws ServiceException {
		// Only what one read returns, at most 10 KB from the start of the file, is examined.
		final int BUFFER_SIZE = 10 * 1024; // 10k
		boolean isText = true;

		final byte[] buffer = new byte[BUFFER_SIZE];
		// Holds the previous byte shifted up eight bits, and starts at zero so the first byte is
		// judged alone.
		int lastByteTranslated = 0x0;
		try {
			final RandomAccessFile fis = new RandomAccessFile(file, "r");
			try {
				fis.seek(0);
				// For an empty file read returns -1, the loop never runs, and the file counts as
				// text.
				int read = fis.read(buffer);
				for (int i = 0; i < read && isText; i++) {
					final byte singleByte = buffer[i];
					final int unsignedByte = singleByte & 0xff;
					// For the bytes 0xC3 then 0x80, the second step gives 0xC300 + 0x80 = 0xC380
					// as the pair value.
					final int utf8value = lastByteTranslated + unsignedByte;
					lastByteTranslated = unsignedByte << 0x8;
					// The loop stops at the first byte judged binary.
					isText = isCharacterTextOrBinary(acceptUTF8encoding,
							unsignedByte, utf8value);
				} // for
			} catch (IOException ioe) {
				throw new ServiceException(ioe);
			} // try
			finally {
				try {
					fis.close();
				} catch (Throwable throwable) {
					System.out
							.println("Failure closing the file input stream or logging the file absolute path.\n"
									+ throwable.toString() + "\n");
				}
			} // finally
		} // try
		catch (FileNotFoundException fnfe) {
			throw new ServiceException(fnfe);
		}
		return isText;
	}

	private static boolean isCharacterTextOrBinary(
			boolean acceptUTF8encoding, int unsignedByte, int utf8value) {
		boolean isText;
		final int ASCII_TEXT_SYMBOLS_LOWER_BOUND = 0x20;
		final int ASCII_TEXT_SYMBOLS_UPPER_BOUND = 0x7e;
		final int LATIN_CHARSET_LOWER_BOUND = 0xa0;
		final int LATIN_CHARSET_UPPER_BOUND = 0xee;
		final int LATIN_IN_UTF_8_LOWER_BOUND = 0x2e2e;
		final int LATIN_IN_UTF_8_UPPER_BOUND = 0xc3af;
		final int CARRIAGE_RETURN_CHARACTER = 0x0d;
		final int TAB_CHARACTER = 0x09;
		final int LINE_FEED_CHARACTER = 0x0a;
		final int FORM_FEED_CHARACTER = 0x0c;
		// && binds tighter than ||, so a byte passes as tab, LF, FF or CR, as 0x20–0x7e, as
		// 0xa0–0xee, or, with UTF-8 accepted, when the pair value lies in 0x2e2e–0xc3af. For
		// example, 0x80 after 0xC3 fails the single-byte ranges but passes as pair value 0xC380.
		isText = ((unsignedByte == TAB_CHARACTER)
				|| (unsignedByte == LINE_FEED_CHARACTER)
				|| (unsignedByte == FORM_FEED_CHARACTER)
				|| (unsignedByte == CARRIAGE_RETURN_CHARACTER)
				|| (unsignedByte >= ASCII_TEXT_SYMBOLS_LOWER_BOUND)
				&& (unsignedByte <= ASCII_TEXT_SYMBOLS_UPPER_BOUND)
				|| (unsignedByte >= LATIN_CHARSET_LOWER_BOUND)
				&& (unsignedByte <= LATIN_CHARSET_UPPER_BOUND) || (acceptUTF8encoding && (utf8value >= LATIN_IN_UTF_8_LOWER_BOUND)
				&& (utf8value <= LATIN_IN_UTF_8_UPPER_BOUND)));
		return isText;
	}

}
