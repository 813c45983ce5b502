/*
 * Stores, validates, reads, filters and zips reference-data files kept as delimited text in a
 * folder under a package's config directory. saveReferenceDataFile and getSavedReferenceDataFile
 * both go through generateFileName and resolveRefDataFile, so one descriptor always maps to one
 * file inside that folder. validateRefDataFile checks uploaded bytes (detected type, size limit,
 * header against the expected column names, at least one data row) and is independent of the
 * stored file. Readers come from getCSVReader; each row becomes an IData keyed by column name, and
 * FilterChain keeps the matches. Files longer than CHUNK_SIZE lines are split into chunks filtered
 * on asynchronous tasks, and the results are merged in chunk order.
 */
package com.wm.app.b2b.server.referenceData.util;

import com.opencsv.CSVReader;
import com.talrero.is.util.IDataMap;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.referenceData.filter.FilterChain;
import com.wm.app.b2b.server.resources.ServerExceptionBundle;
import com.wm.data.IData;
import com.wm.lang.referencedata.ReferenceData;
import com.wm.util.Config;
import com.wm.util.ValidationsUtil;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.apache.tika.Tika;

public class RefDataFileUtil
{
    /**
     * Name of the subfolder under the package config directory; both saving and lookup resolve
     * against it, so changing this static moves where files are written and searched.
     */
    public static String REF_DATA_FOLDER = "referenceData";

    /**
     * Line-count threshold, header line included. Files with at most this many lines are parsed
     * whole in memory; longer files are cut into batches of this many data lines. For example, a
     * 6001-line file gives 6000 data lines after the header is skipped, in batches of 2500, 2500
     * and 1000.
     */
    private static int CHUNK_SIZE = 2500;

    /**
     * Shared detector that guesses the content type from the uploaded bytes in
     * validateRefDataFile.
     */
    private static Tika tika = new Tika();

    /**
     * Bundle passed to each ServiceException so the message is looked up by its key.
     */
    private static final Class EXCEPTION_BUNDLE_CLASS = ServerExceptionBundle.class;

    /**
     * Target path is <package config dir>/referenceData/<generated name>; a null byte array writes
     * nothing and leaves any existing file as it is, while non-null bytes replace the file's
     * content.
     */
    public static void saveReferenceDataFile(String packageName, String descriptor, byte[] sourceBytes) throws IOException
    {
        // Save the reference data file to the package config directory.
        String refDataFileName;
        File configDir = Server.getResources().getPackageConfigDir(packageName);
        File refDataDir = Server.getResources().getFile(configDir, REF_DATA_FOLDER);
        refDataFileName = generateFileName(descriptor);
        // Throws IllegalArgumentException before anything is written if the generated name
        // resolves outside the folder.
        File refDataConfigFile = resolveRefDataFile(refDataDir, refDataFileName);
        // if source bytes are present create the file.
        // Else do not create file
        if (sourceBytes != null)
        {
            FileUtils.writeByteArrayToFile(refDataConfigFile, sourceBytes);
        }
    }

    /**
     * Joins folder and name, then normalizes both to absolute paths so that ".." segments are
     * resolved before comparing. For example, descriptor "../x" gives "../x.txt", which normalizes
     * to the config directory's x.txt; that does not start with the referenceData folder and is
     * rejected. A name that resolves to the folder itself is rejected as well.
     */
    private static File resolveRefDataFile(File refDataDir, String refDataFileName)
    {
        File refDataConfigFile = new File(refDataDir + File.separator + refDataFileName);
        Path base = refDataDir.toPath().toAbsolutePath().normalize();
        Path target = refDataConfigFile.toPath().toAbsolutePath().normalize();
        if (!target.startsWith(base) || target.equals(base))
        {
            throw new IllegalArgumentException("Invalid reference data file name: " + refDataFileName);
        }
        return refDataConfigFile;
    }

    /**
     * Only ':' is replaced, so "pkg.docs:rates" becomes "pkg.docs.rates.txt"; other characters,
     * including path separators, pass through to resolveRefDataFile. A null descriptor fails here.
     */
    public static String generateFileName(String descriptor)
    {
        descriptor = descriptor.replace(':', '.');
        return descriptor + ".txt";
    }

    /**
     * Checks only the path suffix, case-sensitively: "rates.CSV" is rejected with ERROR_4, and a
     * null or empty path gives ERROR_2. The file content is not examined.
     */
    public static void validateRefDataFileType(String filePath) throws ServiceException
    {
        if (ValidationsUtil.isNullOREmpty(filePath))
        {
            throw new ServiceException(EXCEPTION_BUNDLE_CLASS, ServerExceptionBundle.REFERENCE_DATA_FILE_ERROR_2);
        }

        if ((!filePath.endsWith(".txt")) && (!filePath.endsWith(".csv")))
        {
            throw new ServiceException(EXCEPTION_BUNDLE_CLASS, ServerExceptionBundle.REFERENCE_DATA_FILE_ERROR_4);
        }
    }

    /**
     * Validations :Entry point for all validations related to Reference Data File
     *
     * @param referenceData
     * @throws ServiceException
     */
    public static void validateRefDataFile(ReferenceData referenceData) throws ServiceException
    {

        // Checks run in a fixed order: detected content type, size limit, header row against the
        // expected column names, and finally presence of one data row. The first failure throws.
        InputStream targetStream = null;
        String filetype = null;

        try
        {
            targetStream = new ByteArrayInputStream(referenceData.getSourceBytes());
            // Detection works on the bytes themselves, not a file name. Any failure here,
            // including null source bytes, is reported as GENERIC_ERROR with the underlying
            // message.
            filetype = tika.detect(targetStream);
        }
        catch (Exception e)
        {
            throw new ServiceException(EXCEPTION_BUNDLE_CLASS, ServerExceptionBundle.GENERIC_ERROR, null, new Object[] { e.getLocalizedMessage() });
        }

        // If our input stream is null or could not detect the filetype throw exception
        if ((targetStream == null) || (filetype == null))
        {
            throw new ServiceException(EXCEPTION_BUNDLE_CLASS, ServerExceptionBundle.REFERENCE_DATA_FILE_ERROR_2);
        }

        // Check if the file type is text or csv
        if (!(filetype.equalsIgnoreCase("text/csv") || filetype.equalsIgnoreCase("text/plain")))
        {
            throw new ServiceException(EXCEPTION_BUNDLE_CLASS, ServerExceptionBundle.REFERENCE_DATA_FILE_ERROR_4);
        }

        double sizeInBytes = referenceData.getSourceBytes().length;
        // Size is compared in megabytes: 3145728 bytes / 1048576 = 3.0, which passes a limit of
        // "5". A fractional limit such as "0.5" allows up to 524288 bytes.
        double sizeInMb = sizeInBytes / (1024 * 1024);
        String maxFileSizeStr = Config.getProperty("watt.server.referenceData.maxFileSize");
        // The limit is read from the server property on each call and must parse as a number.
        double maxFileSize = Double.valueOf(maxFileSizeStr);
        if (sizeInMb > maxFileSize)
        {
            throw new ServiceException(EXCEPTION_BUNDLE_CLASS, ServerExceptionBundle.REFERENCE_DATA_FILE_SIZE);
        }
        String columnNames[] = null;
        Reader referenceDataReader = null;
        CSVReader csvReader;
        try
        {
            // A new stream over the same bytes makes the CSV parser begin at the first byte,
            // whatever detection consumed.
            targetStream = new ByteArrayInputStream(referenceData.getSourceBytes());

            // Retrieve the column names from the CSV file
            referenceDataReader = new InputStreamReader(targetStream, referenceData.getEncodingType());
            // The reader is built with the same delimiter and release-character rules used when
            // the saved file is read later, so the header is parsed the same way here and at read
            // time.
            csvReader = getCSVReader(referenceDataReader, referenceData.getColumnDelimiter(), referenceData.getReleaseCharacter());
            columnNames = csvReader.readNext();
        }
        catch (Exception e)
        {
            throw new ServiceException(EXCEPTION_BUNDLE_CLASS, ServerExceptionBundle.GENERIC_ERROR, null, new Object[] { e.getLocalizedMessage() });
        }
        finally
        {
            try
            {
                if (targetStream != null)
                {
                    targetStream.close();
                }
                if (referenceDataReader != null)
                {
                    referenceDataReader.close();
                }
            }
            catch (IOException ioe)
            {
                throw new ServiceException(EXCEPTION_BUNDLE_CLASS, ServerExceptionBundle.GENERIC_ERROR, null, new Object[] { ioe.getLocalizedMessage() });
            }
        }

        // A file whose first record is missing or empty is treated like an empty file (ERROR_2).
        if ((columnNames == null) || (columnNames.length == 0))
        {
            throw new ServiceException(EXCEPTION_BUNDLE_CLASS, ServerExceptionBundle.REFERENCE_DATA_FILE_ERROR_2);

        }
        for (String singleColumnName : columnNames)
        {
            // A header cell that is empty or only whitespace, as in "id, ,rate", gives ERROR_5.
            if (singleColumnName.trim().isEmpty())
            {
                throw new ServiceException(EXCEPTION_BUNDLE_CLASS, ServerExceptionBundle.REFERENCE_DATA_FILE_ERROR_5);
            }
        }

        // The # of columns in the CSV and reference data document should be same
        String inputColumns[] = referenceData.getColumnNames();
        int inputColumnsLen = inputColumns.length;
        // Column counts must match exactly before names are compared, so a surplus or missing
        // header cell gives ERROR_3.
        if (inputColumnsLen != columnNames.length)
        {
            throw new ServiceException(EXCEPTION_BUNDLE_CLASS, ServerExceptionBundle.REFERENCE_DATA_FILE_ERROR_3);
        }

        // Validation of column names
        StringBuilder columnSB = new StringBuilder();
        // Names are compared by position, exactly and case-sensitively, with no trimming. Each
        // expected name that differs is collected: expected [id,name,rate] against header
        // [id,Name,rate] reports "name".
        for (int index = 0; index < inputColumnsLen; index++)
        {
            if (!inputColumns[index].equals(columnNames[index]))
            {
                {
                    columnSB.append(inputColumns[index]).append(",");
                }
            }
        }

        if (!columnSB.isEmpty())
        {
            // Removes the trailing comma so the message lists names as "a,b" rather than "a,b,".
            columnSB.deleteCharAt(columnSB.length() - 1);
            throw new ServiceException(EXCEPTION_BUNDLE_CLASS, ServerExceptionBundle.REFERENCE_DATA_FILE_ERROR_6, null, new Object[] { columnSB.toString() });
        }
        String nextRecord[] = null;
        try
        {
            // Reads the record after the header. Null here means the file holds only a header,
            // which is rejected with ERROR_7.
            nextRecord = csvReader.readNext();
            csvReader.close();
        }
        catch (Exception e)
        {
            throw new ServiceException(EXCEPTION_BUNDLE_CLASS, ServerExceptionBundle.GENERIC_ERROR, null, new Object[] { e.getLocalizedMessage() });
        }
        if ((nextRecord == null) || (nextRecord.length == 0))
        {
            throw new ServiceException(EXCEPTION_BUNDLE_CLASS, ServerExceptionBundle.REFERENCE_DATA_FILE_ERROR_7);
        }

    }

    /**
     * Returns the resolved path whether or not the file exists; callers must handle a missing file
     * themselves.
     */
    public static File getSavedReferenceDataFile(String packageName, String descriptor)
    {
        File configDir = Server.getResources().getPackageConfigDir(packageName);
        File refDataDir = Server.getResources().getFile(configDir, REF_DATA_FOLDER);
        String refDataFileName = generateFileName(descriptor);
        File refDataConfigFile = resolveRefDataFile(refDataDir, refDataFileName);
        return refDataConfigFile;
    }

    /**
     * Deleting a file that does not exist is a no-op. An I/O failure during deletion is wrapped in
     * a ServiceException.
     */
    public static void deleteReferenceDataFile(String packageName, String descriptor) throws ServiceException
    {
        File refDataConfigFile = getSavedReferenceDataFile(packageName, descriptor);
        if (refDataConfigFile.exists())
        {
            try
            {
                Files.delete(Paths.get(refDataConfigFile.getPath()));
            }
            catch (IOException e)
            {
                throw new ServiceException(EXCEPTION_BUNDLE_CLASS, ServerExceptionBundle.GENERIC_ERROR, null, new Object[] { e.getLocalizedMessage() });
            }
        }
    }

    /**
     * Reads the whole file into memory. The file's own first row becomes the map keys, not the
     * ReferenceData column names, and every other row becomes one record.
     */
    public static IData[] getAllReferenceDataRecords(ReferenceData referenceData, File refDataConfigFile) throws ServiceException
    {
        List<String[]> allRecords = null;
        InputStream targetStream = null;
        Reader referenceDataReader = null;
        CSVReader dataFileReader = null;
        try
        {
            targetStream = new FileInputStream(refDataConfigFile);
            referenceDataReader = new InputStreamReader(targetStream, referenceData.getEncodingType());
            dataFileReader = getCSVReader(referenceDataReader, referenceData.getColumnDelimiter(), referenceData.getReleaseCharacter());
            allRecords = dataFileReader.readAll();
        }
        catch (Exception e)
        {
            throw new ServiceException(EXCEPTION_BUNDLE_CLASS, ServerExceptionBundle.GENERIC_ERROR, null, new Object[] { e.getLocalizedMessage() });
        }
        finally
        {
            try
            {
                if (targetStream != null)
                {
                    targetStream.close();
                }
                if (referenceDataReader != null)
                {
                    referenceDataReader.close();
                }
                if (dataFileReader != null)
                {
                    dataFileReader.close();
                }
            }
            catch (IOException ioe)
            {
                throw new ServiceException(EXCEPTION_BUNDLE_CLASS, ServerExceptionBundle.GENERIC_ERROR, null, new Object[] { ioe.getLocalizedMessage() });
            }
        }

        // Removing the header leaves only data rows, so the record array lines up index for index
        // with the data rows.
        String[] columnNames = allRecords.remove(0);
        return constructRecordsIDataArray(allRecords, columnNames);
    }

    /**
     * Builds one record per row, with keys taken from columnNames in order. Short rows are padded
     * and surplus values are dropped: header [id,name,rate] with row [7,x] gives
     * {id=7,name=x,rate=""}, and row [7,x,1,9] drops the 9.
     */
    private static IData[] constructRecordsIDataArray(List<String[]> records, String[] columnNames)
    {
        int totalRecordCount = records.size();
        int columnsLength = columnNames.length;
        IData[] dataRecords = new IData[totalRecordCount];
        for (int rowsIndex = 0; rowsIndex < totalRecordCount; rowsIndex++)
        {

            IDataMap oneRecordMap = new IDataMap();
            String oneRecordColumns[] = records.get(rowsIndex);
            int recordColumnsLength = oneRecordColumns.length;
            for (int columnsIndex = 0; columnsIndex < columnsLength; columnsIndex++)
            {
                if (columnsIndex < recordColumnsLength)
                {
                    oneRecordMap.put(columnNames[columnsIndex], oneRecordColumns[columnsIndex]);
                }
                else
                {
                    // Treat the missing value as an empty string
                    oneRecordMap.put(columnNames[columnsIndex], "");
                }

            }
            dataRecords[rowsIndex] = oneRecordMap.getIData();
        }
        return dataRecords;
    }

    /**
     * Chooses the in-memory or chunked path by raw line count. Any exception on either path is
     * logged and an empty array is returned, so callers see the same result for a failure and for
     * no matches.
     */
    public static IData[] getReferenceDataRecords(ReferenceData referenceData, IData[] matchCriteriaArray) throws ServiceException
    {
        IData[] dataRecords;
        File refDataConfigFile = RefDataFileUtil.getSavedReferenceDataFile(referenceData.getPackageName(), referenceData.getDescriptorName());

        String filePath = refDataConfigFile.getAbsolutePath();
        // The count includes the header. A 2500-line file (header plus 2499 rows) takes the
        // in-memory path; a 2501-line file takes the chunked path.
        int numOfLines = countLines(filePath);
        // if lines are less than CHUNK_SIZE
        if (numOfLines <= CHUNK_SIZE)
        {
            try
            {
                IData[] allRecords = RefDataFileUtil.getAllReferenceDataRecords(referenceData, refDataConfigFile);

                // Match criteria are converted to filter criteria on each call and applied to all
                // records at once.
                IData[] filteredDocuments = FilterChain.filterData(allRecords, FilterChain.getFilterCriteriaArray(matchCriteriaArray));
                return filteredDocuments;
            }
            catch (Exception e)
            {
                Server.logError(e);
            }
        }
        else // if lines > CHUNK_SIZE
        {
            try
            {
                List<IData> resultList = RefDataFileUtil.getLargeReferenceDataRecords(filePath, referenceData, matchCriteriaArray);
                dataRecords = resultList.toArray(new IData[resultList.size()]);
                return dataRecords;
            }
            catch (Exception e)
            {
                Server.logError(e);
            }
        }
        // Reached only after an exception on either path has been logged.
        return new IData[0];
    }

    /**
     * Counts text lines with a BufferedReader using the platform default charset, so a quoted
     * field that contains line breaks counts as several lines. An I/O error is logged and the
     * count so far is returned, which is 0 if the file cannot be opened.
     */
    private static int countLines(String filePath)
    {
        int numOfLines = 0;

        try (BufferedReader reader = new BufferedReader(new FileReader(filePath)))
        {
            // Read each line and count the lines
            while (reader.readLine() != null)
            {
                numOfLines++;
            }
        }
        catch (IOException e)
        {
            Server.logError(e);
        }
        return numOfLines;
    }

    /**
     * Runs on one chunk. Rows are keyed by the columnNames passed in, since chunks never contain
     * the header line. Matches are appended to resultRows; if filtering fails, the error is logged
     * and the chunk adds nothing.
     */
    public static void fetchFilteredRows(String columnNames[], String columnDelimiter, String releaseCharacter, IData[] matchCriteriaArray, List<String> linesFromFile, List<IData> resultRows)
    {

        // The raw lines are re-parsed as CSV so the delimiter and release-character rules match
        // those used on the whole-file path.
        List<String[]> columnWiseFileRows = getColumnWiseFileRows(linesFromFile, columnDelimiter, releaseCharacter);

        IData[] dataRecords = constructRecordsIDataArray(columnWiseFileRows, columnNames);

        IData[] filteredDocuments;
        try
        {
            filteredDocuments = FilterChain.filterData(dataRecords, FilterChain.getFilterCriteriaArray(matchCriteriaArray));
            Collections.addAll(resultRows, filteredDocuments);
        }
        catch (Exception e)
        {
            Server.logError(e);
        }
    }

    /**
     * Joins the lines with '\n' and parses the text as one CSV document. Records is pre-set to an
     * empty list, so a parse failure is logged and yields no rows rather than null.
     */
    private static List<String[]> getColumnWiseFileRows(List<String> linesFromFile, String columnDelimiter, String releaseCharacter)
    {

        List<String[]> records = new ArrayList<>();
        StringBuilder builder = new StringBuilder();

        for (String oneLine : linesFromFile)
        {
            builder.append(oneLine).append("\n");
        }
        String concatLines = builder.toString();

        StringReader stringReader = null;
        CSVReader csvReader = null;
        try
        {
            stringReader = new StringReader(concatLines);
            csvReader = getCSVReader(stringReader, columnDelimiter, releaseCharacter);
            records = csvReader.readAll();
        }
        catch (Exception e)
        {
            Server.logError(e);
        }
        finally
        {
            try
            {
                if (stringReader != null)
                {
                    stringReader.close();
                }
                if (csvReader != null)
                {
                    csvReader.close();
                }
            }
            catch (IOException ioe)
            {
                Server.logError(ioe);
            }
        }
        return records;
    }

    /**
     * Wraps fetchFilteredRows for supplyAsync. The supplier returns the same list it fills, so
     * each task must receive its own resultRows and its own line list.
     */
    public static Supplier<List<IData>> dataRecordsSupplier(String columnNames[], String columnDelimiter, String releaseCharacter, IData[] matchCriteriaArray, List<String> linesFromFile, List<IData> resultRows)
    {

        return () ->
        {
            fetchFilteredRows(columnNames, columnDelimiter, releaseCharacter, matchCriteriaArray, linesFromFile, resultRows);
            return resultRows;
        };
    }

    /**
     * Streams the file in the ReferenceData encoding and skips the header. Full batches are handed
     * to asynchronous tasks as they fill, the remainder forms one last task, and the method blocks
     * until all tasks finish. A failure inside a task surfaces as ExecutionException.
     */
    public static List<IData> getLargeReferenceDataRecords(String file, ReferenceData referenceData, IData[] matchCriteriaArray) throws InterruptedException, ExecutionException
    {

        try
        {
            String columnNames[] = referenceData.getColumnNames();
            String columnDelimiter = referenceData.getColumnDelimiter();
            String releaseCharacter = referenceData.getReleaseCharacter();
            List<CompletableFuture<List<IData>>> futureTaskList = new ArrayList<>();
            List<String> dataRows = new ArrayList<>();

            // Read file line by line
            // Skip first line as it has column headers
            try (Stream<String> fileLines = Files.lines(Paths.get(file), Charset.forName(referenceData.getEncodingType())))
            {
            // The forEach runs sequentially on the calling thread; only the filtering work runs
            // concurrently.
            fileLines.skip(1).forEach(line ->
            {
                dataRows.add(line);
                // Because dataRows is cleared after each batch is submitted, the modulo test
                // becomes true exactly when the list reaches CHUNK_SIZE lines.
                if ((dataRows.size() % CHUNK_SIZE) == 0)
                {
                    // Initialise the resultRows for each task
                    List<IData> resultRows = new ArrayList<>();

                    // Use copy of dataRows as it will be cleared after each task
                    // start
                    CompletableFuture<List<IData>> oneFutureTask = CompletableFuture.supplyAsync(dataRecordsSupplier(columnNames, columnDelimiter, releaseCharacter, matchCriteriaArray, new ArrayList<>(dataRows), resultRows));
                    // Tasks are added in file order, and that order is kept when results are
                    // merged.
                    futureTaskList.add(oneFutureTask);
                    // Empty the list of lines each time as it is not required
                    // to process same set of lines again
                    dataRows.clear();
                }
            });
            }
            // Handles the leftover partial batch. The list can be passed without a copy because no
            // further lines are added to it.
            if (dataRows.size() > 0)
            {
                List<IData> resultRows = new ArrayList<>();
                CompletableFuture<List<IData>> lastFutureTask = CompletableFuture.supplyAsync(dataRecordsSupplier(columnNames, columnDelimiter, releaseCharacter, matchCriteriaArray, dataRows, resultRows));
                futureTaskList.add(lastFutureTask);

            }

            // supplyAsync is given no executor, so the tasks run on the common fork-join pool.
            CompletableFuture<List<IData>>[] futureTaskArray = futureTaskList.toArray(new CompletableFuture[futureTaskList.size()]);

            CompletableFuture<Void> resultantCF = CompletableFuture.allOf(futureTaskArray);
            // allOf completes only when every task has finished. The results are then joined in
            // list order and flattened, so matches keep their file order across chunks.
            return resultantCF.thenApply(unused -> futureTaskList.stream().map(futureObj -> futureObj.join()).collect(Collectors.toList())).thenApply(maps ->
            {
                List<IData> resultRowList = new ArrayList<>();
                maps.forEach(map -> resultRowList.addAll(map));
                return resultRowList;
            }).get();
        }
        catch (IOException e)
        {
            // Only the IOException from opening the file is caught here. A decoding error during
            // iteration arrives from Files.lines as an UncheckedIOException and passes to the
            // caller.
            Server.logError(e);
            return new ArrayList<>();
        }
    }

    /**
     * Indexes count CSV records from 0, with the header as record 0, and both ends are inclusive.
     * For example, startIndex 1 and endIndex 3 return the first three data rows, and startIndex 0
     * includes the header as a row. Keys come from the ReferenceData column names, not the file.
     */
    public static IData[] getReferenceDataRowsWithStartEndIndex(ReferenceData referenceData, int startIndex, int endIndex) throws ServiceException
    {
        File refDataConfigFile = RefDataFileUtil.getSavedReferenceDataFile(referenceData.getPackageName(), referenceData.getDescriptorName());

        InputStream targetStream = null;
        Reader referenceDataReader = null;
        CSVReader csvReader = null;
        List<String[]> dataRows = new ArrayList<>();
        int lineNum = 0;
        try
        {
            targetStream = new FileInputStream(refDataConfigFile);
            referenceDataReader = new InputStreamReader(targetStream, referenceData.getEncodingType());
            csvReader = getCSVReader(referenceDataReader, referenceData.getColumnDelimiter(), referenceData.getReleaseCharacter());

            String nextLine[];

            // readNext runs before the index test, so the loop reads one record past endIndex
            // before it stops.
            while (((nextLine = csvReader.readNext()) != null) && (lineNum <= endIndex))
            {
                if (lineNum >= startIndex)
                {
                    dataRows.add(nextLine);
                }
                lineNum++;
            }
        }
        catch (Exception e)
        {
            throw new ServiceException(EXCEPTION_BUNDLE_CLASS, ServerExceptionBundle.GENERIC_ERROR, null, new Object[] { e.getLocalizedMessage() });
        }
        finally
        {
            try
            {
                if (targetStream != null)
                {
                    targetStream.close();
                }
                if (referenceDataReader != null)
                {
                    referenceDataReader.close();
                }
                if (csvReader != null)
                {
                    csvReader.close();
                }
            }
            catch (IOException ioe)
            {
                throw new ServiceException(EXCEPTION_BUNDLE_CLASS, ServerExceptionBundle.GENERIC_ERROR, null, new Object[] { ioe.getLocalizedMessage() });
            }
        }

        return constructRecordsIDataArray(dataRows, referenceData.getColumnNames());

    }

    public static byte[] getZippedReferenceDataFileBytes(ReferenceData referenceData) throws ServiceException
    {
        File refDataConfigFile = RefDataFileUtil.getSavedReferenceDataFile(referenceData.getPackageName(), referenceData.getDescriptorName());
        byte[] bytes = null;
        byte[] zipBytes = null;
        try
        {
            // Zip the file
            if (refDataConfigFile != null)
            {
                String zipFileName = refDataConfigFile.getAbsolutePath() + ".zip";
                FileOutputStream fos = new FileOutputStream(zipFileName);
                ZipOutputStream zos = new ZipOutputStream(fos);
                // The entry name is the bare file name, so extracting the archive yields a file
                // without the directory structure.
                zos.putNextEntry(new ZipEntry(refDataConfigFile.getName()));
                bytes = Files.readAllBytes(Paths.get(refDataConfigFile.getAbsolutePath()));
                zos.write(bytes, 0, bytes.length);
                zos.closeEntry();
                zos.close();
                fos.close();

                // read the temporary zip file bytes, then delete the zip file
                zipBytes = Files.readAllBytes(Paths.get(zipFileName));

                File file = new File(zipFileName);
                file.delete();
            }
        }
        catch (IOException ioe)
        {
            throw new ServiceException(ioe);
        }
        return zipBytes;
    }

    /**
     * Only the first character of each string is used, so a delimiter of "|;" splits on '|'. With
     * neither value set, opencsv's defaults apply. With both set, or only the release character
     * set (delimiter defaults to comma), the release character goes to the third constructor
     * argument, which opencsv's (Reader, char, char) form takes as the quote character.
     */
    private static CSVReader getCSVReader(Reader reader, String columnDelimiter, String releaseCharacter)
    {
        CSVReader csvReader;
        if (ValidationsUtil.isNullOREmpty(columnDelimiter) && ValidationsUtil.isNullOREmpty(releaseCharacter))
        {
            csvReader = new CSVReader(reader);
        }
        else if ((!ValidationsUtil.isNullOREmpty(columnDelimiter)) && (!ValidationsUtil.isNullOREmpty(releaseCharacter)))
        {
            csvReader = new CSVReader(reader, columnDelimiter.charAt(0), releaseCharacter.charAt(0));

        }
        else if (!ValidationsUtil.isNullOREmpty(columnDelimiter))
        {
            csvReader = new CSVReader(reader, columnDelimiter.charAt(0));
        }
        else
        {
            csvReader = new CSVReader(reader, ",".charAt(0), releaseCharacter.charAt(0));

        }
        return csvReader;
    }

    /**
     * Returns the raw line count, header included, and returns 0 if the file cannot be read.
     */
    public static int getNumOfLinesInFile(ReferenceData referenceData)
    {

        File refDataConfigFile = RefDataFileUtil.getSavedReferenceDataFile(referenceData.getPackageName(), referenceData.getDescriptorName());

        String filePath = refDataConfigFile.getAbsolutePath();
        int numOfLines = countLines(filePath);
        return numOfLines;
    }

    public static List<String> readReferenceDataFileLinesWithStartEndIndex(ReferenceData referenceData, int startIndex, int endIndex) throws Exception
    {
        File refDataConfigFile = RefDataFileUtil.getSavedReferenceDataFile(referenceData.getPackageName(), referenceData.getDescriptorName());
        // Reads every line into memory and then slices it. Indexes are raw text lines with the
        // header at 0, and endIndex is inclusive: 1 to 2500 returns the first 2500 lines after the
        // header. A range past the end throws IndexOutOfBoundsException.
        List<String> lines = FileUtils.readLines(refDataConfigFile, referenceData.getEncodingType()).subList(startIndex, endIndex + 1);
        return lines;
    }

}
