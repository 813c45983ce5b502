package com.talrero.wmio.commons.util;

import com.wm.app.b2b.server.AccessException;
import com.wm.data.IData;
import com.wm.util.coder.IDataBinCoder;
import com.wm.util.coder.IDataJSONCoder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Enumeration;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.InflaterOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.poi.openxml4j.util.ZipSecureFile;

public class ZipUtils {

	/**
	 * Returns a GZIP-decoding stream, or the raw bytes when they are not GZIP data, so callers
	 * accept both compressed and plain input.
	 */
	public static InputStream getInputStreamFromGZippedBytes(byte[] bytes) throws IOException {
		if (bytes == null) {
			return null;
		}
		InputStream pipelineInputStream = new ByteArrayInputStream(bytes);
		try {
			// The GZIPInputStream constructor reads the header and throws when it is not valid
			// GZIP. By then it has consumed bytes.
			pipelineInputStream = new GZIPInputStream(pipelineInputStream);
		} catch (final IOException ioex) {
			// Not GZIP data; fall back to the raw bytes.
			pipelineInputStream.reset();
		}
		// Resetting a ByteArrayInputStream returns it to position 0, so the fallback sees the
		// bytes from the start.
		return pipelineInputStream;
	}

	/**
	 * The Reader gives each compressed byte as one ISO-8859-1 character, so the bytes come back
	 * unchanged when its characters are written as ISO-8859-1.
	 */
	public static Reader compressToGZipReader(String text) throws IOException {
		byte[] gZipedBytesFromInputStream = getGZipedBytesFromInputStream(
				new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
		return new InputStreamReader(new ByteArrayInputStream(gZipedBytesFromInputStream), StandardCharsets.ISO_8859_1);
	}

	public static byte[] getGZipedBytesFromInputStream(InputStream pipelineStream) throws IOException {
		try (final CommonsUtil.ByteArrayInOutStream pipelineByteArrayOutStream = new CommonsUtil.ByteArrayInOutStream();
				GZIPOutputStream pipelineGZIPOutStream = new GZIPOutputStream(pipelineByteArrayOutStream);) {
			IOUtils.copyLarge(pipelineStream, pipelineGZIPOutStream);
			// The GZIP trailer is written only on close, so closing must come before getBytes or
			// the output is truncated. The second close from try-with-resources has no further
			// effect.
			pipelineGZIPOutStream.close();
			return pipelineByteArrayOutStream.getBytes();
		}
	}

	/**
	 * Unzips the archive bytes into the target directory, unless that directory
	 * already exists.
	 * 
	 * @param zipFileByteArray zip archive contents
	 * @param targetDirPath    target directory path
	 * @throws Exception
	 */
	public static void unzipFile(byte[] zipFileByteArray, String targetDirPath) throws Exception {
		// targetDirPath is joined to entry names by plain concatenation, so it is expected to end
		// with a separator.
		try (ZipInputStream zis = new ZipInputStream(new ByteArrayInputStream(zipFileByteArray));) {
			FileSystem fileSystem = FileSystems.getDefault();
			// Skip if the target folder already exists, otherwise create it
			if (fileSystem.getPath(targetDirPath).toFile().exists()) {
				return;
			}
			// createDirectory creates only the last path element, so the parent of targetDirPath
			// must already exist.
			Files.createDirectory(fileSystem.getPath(targetDirPath));

			ZipEntry zipEntry = zis.getNextEntry();
			while (zipEntry != null) {
				String zipEntryName = zipEntry.getName();
				// Every entry is checked before anything is written. An entry escaping the target
				// aborts the unzip, but files already written stay in place.
				if (!isInsideDirectory(targetDirPath, zipEntryName)) {
					throw new AccessException("Invalid file path: " + zipEntryName);
				}
				if (zipEntry.isDirectory()) {
					new File(targetDirPath + zipEntryName).mkdirs();
				} else {
					String uncompressedFileName = targetDirPath + zipEntryName;
					File uncompressedFile = new File(uncompressedFileName);
					File parent = uncompressedFile.getParentFile();
					if (parent != null && !parent.exists()) {
						parent.mkdirs();
					}
					// Files.copy fails if the target file already exists, so duplicate entry names
					// abort the unzip.
					Files.copy(zis, fileSystem.getPath(uncompressedFileName));
				}
				zis.closeEntry();
				zipEntry = zis.getNextEntry();
			}
			zis.closeEntry();
		}
	}

	/**
	 * Unzips the zip file into the target directory, rejecting entries that
	 * resolve outside of it. The target directory is deleted on failure.
	 * 
	 * @param zipFileWithFullPath path of the zip file
	 * @param targetDirPath       target directory path
	 * @return true when done
	 * @throws Exception
	 */
	public static boolean secureUnzip(String zipFileWithFullPath, String targetDirPath) throws Exception {
		File zipFile = new File(zipFileWithFullPath);
		ZipSecureFile zsf = null;
		FileSystem fileSystem = FileSystems.getDefault();
		try {
			zsf = new ZipSecureFile(zipFile);
			Enumeration<? extends ZipEntry> zipEntries = zsf.getEntries();
			while (zipEntries.hasMoreElements()) {
				ZipEntry entry = zipEntries.nextElement();
				String zipEntryName = entry.getName();

				if (!isInsideDirectory(targetDirPath, zipEntryName)) {
					throw new AccessException("Invalid file path: " + zipEntryName);
				}

				if (entry.isDirectory()) {
					new File(targetDirPath + zipEntryName).mkdirs();
				} else {
					String uncompressedFileName = targetDirPath + zipEntryName;
					File uncompressedFile = new File(uncompressedFileName);
					File parent = uncompressedFile.getParentFile();
					if (parent != null && !parent.exists()) {
						parent.mkdirs();
					}
					// The cast relies on ZipSecureFile returning ZipArchiveEntry instances.
					Files.copy(zsf.getInputStream((ZipArchiveEntry) entry), fileSystem.getPath(uncompressedFileName));
				}

			}
		} catch (Exception e) {
			// On any failure the whole target directory is deleted, including anything that was in
			// it beforehand.
			FileUtils.forceDelete(new File(targetDirPath));
			throw e;
		} finally {
			if (zsf != null) {
				zsf.close();
			}
		}

		return true;
	}

	/**
	 * Normalizing both paths resolves ".." segments before the prefix check. For example, with
	 * target /data/pkg, the entry "../x" becomes /data/x and is rejected, while "a/../b" becomes
	 * /data/pkg/b and is accepted.
	 */
	private static boolean isInsideDirectory(String targetDirPath, String zipEntryName) {
		Path targetDir = Paths.get(targetDirPath).toAbsolutePath().normalize();
		Path entryPath = targetDir.resolve(zipEntryName).normalize();
		// Path.startsWith compares whole name elements, so /data/pkg2 does not count as inside
		// /data/pkg.
		return entryPath.startsWith(targetDir);
	}

	/**
	 * @param inputIData a non null IData instance
	 * @return GZIP compressed JSON encoding of the IData
	 * @throws Exception
	 */
	public static InputStream getGZIPJSONInputStreamFromIData(IData inputIData) throws Exception {
		CommonsUtil.ByteArrayInOutStream inOutStream = new CommonsUtil.ByteArrayInOutStream();
		try (GZIPOutputStream gzipOutputStream = new GZIPOutputStream(inOutStream);) {
			new IDataJSONCoder().encode(gzipOutputStream, inputIData);
		}
		// The stream is taken after try-with-resources has closed the GZIP stream, so the trailer
		// is included.
		return inOutStream.getInputStream();
	}

	public static IData getIDataFromGZIPJSONInputStream(InputStream inputStream) throws IOException {

		if (inputStream == null) {
			return null;
		}
		byte[] bytes = IOUtils.toByteArray(inputStream);
		// Through getInputStreamFromGZippedBytes, plain (uncompressed) JSON is also accepted.
		InputStream inputStreamFromGZippedBytes = getInputStreamFromGZippedBytes(bytes);
		return new IDataJSONCoder().decode(inputStreamFromGZippedBytes);
	}

	/**
	 * @param inputIData a non null IData instance
	 * @return GZIP compressed binary encoding of the IData
	 * @throws Exception
	 */
	public static InputStream getGZIPBinaryInputStreamFromIData(IData inputIData) throws Exception {

		CommonsUtil.ByteArrayInOutStream inOutStream = new CommonsUtil.ByteArrayInOutStream();
		try (GZIPOutputStream gzipOutputStream = new GZIPOutputStream(inOutStream);) {
			new IDataBinCoder().encode(gzipOutputStream, inputIData);
		}
		return inOutStream.getInputStream();
	}

	public static IData getIDataFromGZIPBinaryInputStream(InputStream inputStream) throws IOException {
		if (inputStream == null) {
			return null;
		}
		byte[] bytes = IOUtils.toByteArray(inputStream);
		InputStream inputStreamFromGZippedBytes = getInputStreamFromGZippedBytes(bytes);
		return new IDataBinCoder().decode(inputStreamFromGZippedBytes);
	}

	public static IData getIDataFromGZIPBinaryBytes(byte[] bytes) throws IOException {
		if (bytes == null) {
			return null;
		}
		InputStream inputStreamFromGZippedBytes = getInputStreamFromGZippedBytes(bytes);
		return new IDataBinCoder().decode(inputStreamFromGZippedBytes);
	}

	public static IData getIDataFromGZIPBinaryString(String data) throws IOException {
		if (data == null) {
			return null;
		}
		// The string is encoded as UTF-8 bytes. Compressed binary data only survives this if it
		// was stored with the same UTF-8 encoding.
		return getIDataFromGZIPBinaryInputStream(new ByteArrayInputStream(data.getBytes(StandardCharsets.UTF_8)));
	}

	public static IData getIDataFromGZIPJSONBytes(byte[] bytes) throws IOException {
		if (bytes == null) {
			return null;
		}
		InputStream inputStreamFromGZippedBytes = getInputStreamFromGZippedBytes(bytes);
		return new IDataJSONCoder().decode(inputStreamFromGZippedBytes);
	}

	public static IData getIDataFromGZIPJSONString(String data) throws IOException {
		if (data == null) {
			return null;
		}
		return getIDataFromGZIPJSONInputStream(new ByteArrayInputStream(data.getBytes(StandardCharsets.UTF_8)));
	}

	/**
	 * @param data GZIP file bytes
	 * @return the decompressed content as UTF-8 string
	 * @throws IOException
	 */
	public static String getStringFromGZIPBytes(byte[] data) throws IOException {
		if (data == null) {
			return null;
		}
		InputStream inputStreamFromGZippedBytes = getInputStreamFromGZippedBytes(data);
		return new String(IOUtils.toByteArray(inputStreamFromGZippedBytes), StandardCharsets.UTF_8);
	}

	/**
	 * Returns the contents of the first entry whose name equals fileName exactly, or null when
	 * none matches. Directory prefixes are part of the name.
	 */
	public static byte[] getFileFromZip(byte[] zipFileBytes, String fileName) throws IOException {
		try (InputStream byteInputStream = new ByteArrayInputStream(zipFileBytes);) {
			ZipInputStream zis = new ZipInputStream(byteInputStream);
			ZipEntry ze;
			while ((ze = zis.getNextEntry()) != null) {
				String zipEntryName = ze.getName();
				if (zipEntryName.equals(fileName)) {
					// The read stops at the end of the current entry, so only that entry's bytes
					// are returned.
					return IOUtils.toByteArray(zis);
				}
				zis.closeEntry();
			}
			zis.close();
			return null;
		}
	}

	/**
	 * 
	 * @param fileContents contents of the single entry
	 * @param fileName     name of the single entry
	 * @return the zip archive bytes
	 * @throws IOException
	 */
	public static byte[] createArchiveWithOneZipEntry(byte[] fileContents, String fileName) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try (ZipOutputStream zos = new ZipOutputStream(baos);) {
			// fileName becomes the entry path inside the archive as given, including any
			// directories in it.
			ZipEntry entry = new ZipEntry(fileName);
			zos.putNextEntry(entry);
			zos.write(fileContents);
			zos.closeEntry();
		} catch (IOException ioe) {
			throw ioe;
		}
		return baos.toByteArray();
	}

	/**
	 * Zips the folder into a sibling ".zip" file and returns its bytes.
	 * 
	 * @param sourceFolder folder to zip
	 * @return the zip archive bytes
	 * @throws IOException
	 */
	public static byte[] createArchiveZipFileFromFolder(String sourceFolder) throws IOException {
		// The archive is written next to the folder, for example /tmp/abc to /tmp/abc.zip. Any
		// existing file with that name is overwritten.
		Path sourceFolderPath = Paths.get(sourceFolder);
		Path targetZipFilePath = Paths.get(sourceFolderPath + ".zip");
		try (ZipOutputStream zipOut = new ZipOutputStream(Files.newOutputStream(targetZipFilePath));) {
			File fileToZip = new File(sourceFolderPath.toString());
			// Entry names start with the folder's own name, for example "abc/" and "abc/f.txt".
			// Extracting the archive therefore recreates the folder itself.
			zipDirectoryRecursive(fileToZip, fileToZip.getName(), zipOut);
		} catch (Exception ex) {
			throw new IOException("Unable to generate archive file from folder", ex);
		}

		// The zip file is read back only after the stream has been closed, so the central
		// directory is complete.
		return Files.readAllBytes(targetZipFilePath);
	}

	/**
	 * 
	 * @param fileToZip file or directory to add
	 * @param fileName  entry name within the archive
	 * @param zipOut    target zip stream
	 * @throws IOException
	 */
	private static void zipDirectoryRecursive(File fileToZip, String fileName, ZipOutputStream zipOut)
			throws IOException {
		ZipEntry zipEntry;
		Path filePath;
		// Directory entries get a trailing File.separator so they are recorded as directories.
		// Entry names therefore use the platform separator.
		if (fileToZip.isDirectory()) {
			if (fileName.endsWith(File.separator)) {
				zipOut.putNextEntry(new ZipEntry(fileName));
			} else {
				zipOut.putNextEntry(new ZipEntry(fileName + File.separator));
			}
			zipOut.closeEntry();

			File[] children = fileToZip.listFiles();
			for (File childFile : children) {
				zipDirectoryRecursive(childFile, fileName + File.separator + childFile.getName(), zipOut);
			}
			return;
		}
		zipEntry = new ZipEntry(fileName);
		zipOut.putNextEntry(zipEntry);
		filePath = Paths.get(fileToZip.getAbsolutePath());
		Files.copy(filePath, zipOut);
		zipOut.closeEntry();

	}

	/**
	 * Return the byte array retrieved by deflating the UTF-8 bytes of the text.
	 * 
	 * @param text The text to compress
	 * @return byte array, or null for empty text
	 * @throws IOException
	 */
	public static byte[] getDeflaterCompressedBytes(String text) throws IOException {
		// An empty or null string gives null, whereas the byte[] overload deflates an empty array
		// into a valid stream.
		if (StringUtils.isEmpty(text)) {
			return null;
		}
		return getDeflaterCompressedBytes(text.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Return the byte array retrieved by deflating the source bytes.
	 * 
	 * @param bytes The bytes to compress
	 * @return byte array
	 * @throws IOException
	 */
	public static byte[] getDeflaterCompressedBytes(byte[] bytes) throws IOException {
		if (bytes == null) {
			return null;
		}
		try (final ByteArrayOutputStream os = new ByteArrayOutputStream();) {
			// The inner close finishes the deflate stream before the bytes are read.
			try (final DeflaterOutputStream dos = new DeflaterOutputStream(os);) {
				dos.write(bytes);
			}
			return os.toByteArray();
		}
	}

	/**
	 * 
	 * @param text The text to compress
	 * @return stream of the deflated bytes, or null for empty text
	 * @throws IOException
	 */
	public static InputStream getDeflaterCompressedStream(String text) throws IOException {
		if (StringUtils.isEmpty(text)) {
			return null;
		}
		return new ByteArrayInputStream(getDeflaterCompressedBytes(text.getBytes(StandardCharsets.UTF_8)));
	}

	/**
	 * This is the inverse of getDeflaterCompressedBytes. The inner close flushes the remaining
	 * inflated output before the bytes are read.
	 */
	public static byte[] getInflaterDeCompressedBytes(byte[] compressedBytes) throws IOException {
		if (compressedBytes == null) {
			return null;
		}
		try (ByteArrayOutputStream os = new ByteArrayOutputStream();) {
			try (OutputStream ios = new InflaterOutputStream(os);) {
				ios.write(compressedBytes);
			}
			return os.toByteArray();
		}
	}

	public static String getInflaterDeCompressedString(byte[] compressedBytes) throws IOException {
		if (compressedBytes == null) {
			return null;
		}
		try (InputStream inputStream = new ByteArrayInputStream(getInflaterDeCompressedBytes(compressedBytes));) {
			return new String(IOUtils.toByteArray(inputStream), StandardCharsets.UTF_8);
		}
	}

	/**
	 * Reads the whole stream into memory before inflating it. It does not close the caller's
	 * stream.
	 */
	public static String getInflaterDeCompressedString(InputStream compressedInputStream) throws IOException {
		if (compressedInputStream == null) {
			return null;
		}
		try (InputStream inputStream = new ByteArrayInputStream(
				getInflaterDeCompressedBytes(IOUtils.toByteArray(compressedInputStream)));) {
			return new String(IOUtils.toByteArray(inputStream), StandardCharsets.UTF_8);
		}
	}

}
