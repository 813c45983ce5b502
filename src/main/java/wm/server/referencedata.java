/*
 * Maintains reference data sets. Each set is a CSV file in its package plus a descriptor node in
 * the namespace. Saving parses the input into a ReferenceData, checks it, writes the file, then
 * replaces the descriptor node. The read, filter and delete services all go through referenceData.
 * That helper resolves "descriptorName" to its descriptor node and uses the definition stored
 * there, so those services never take a definition from the pipeline.
 */
package wm.server;

import com.talrero.is.util.IDataMap;
import com.wm.app.b2b.server.Package;
import com.wm.app.b2b.server.PackageManager;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.app.b2b.server.referenceData.NSReferenceDataDescriptor;
import com.wm.app.b2b.server.referenceData.util.RefDataFileUtil;
import com.wm.data.IData;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.referencedata.ReferenceData;
import com.wm.util.ValidationException;
import com.wm.util.Values;

/**
 * The wm.server.referencedata services: save a reference data set (its CSV
 * file and its descriptor service), read its rows, filter its documents by
 * match criteria, and delete it.
 */
public class referencedata {

    private referencedata() {
    }

    /**
     * Saves "referenceData" (name, descriptorName, packageName, columnNames,
     * columnDelimiter, releaseCharacter, encoding and source, the CSV text or
     * bytes): the file is checked against the columns, written to the
     * package's config/referenceData folder, and the descriptor service is
     * made or replaced.
     */
    public static void saveReferenceData(IData pipeline) throws ServiceException {
        IDataMap p = new IDataMap(pipeline);
        IData def = p.getAsIData("referenceData");
        if (def == null)
            throw new ServiceException("Missing required parameter: referenceData");
        // setIData parses and checks the input document; its ValidationException is passed to the
        // caller as a ServiceException.
        ReferenceData rd = new ReferenceData();
        try {
            rd.setIData(def);
        } catch (ValidationException e) {
            throw new ServiceException(e);
        }
        Package pkg = PackageManager.getPackage(rd.getPackageName());
        // An unknown package, or a missing descriptor name or source, stops the save before the
        // file is checked or written.
        if (pkg == null || rd.getDescriptorName() == null || rd.getSourceBytes() == null)
            throw new ServiceException("Reference data needs an existing packageName, a descriptorName and a source");
        // The file is checked against the definition before any write, so a failure here leaves
        // the saved file and the descriptor untouched.
        RefDataFileUtil.validateRefDataFile(rd);
        try {
            RefDataFileUtil.saveReferenceDataFile(rd.getPackageName(), rd.getDescriptorName(), rd.getSourceBytes());
            NSName name = NSName.create(rd.getDescriptorName());
            // An existing node of the same name is deleted first, so that createNode can make the
            // descriptor afresh.
            if (Namespace.current().nodeExists(name))
                PackageManager.deleteService(name, false);
            Values nodeDef = new Values();
            // The node definition holds only the node type and the parsed definition as rd gives
            // it back.
            nodeDef.put(NSNode.KEY_NODE_TYPE, "referenceData");
            nodeDef.put(NSReferenceDataDescriptor.KEY_REFERENCE_DATA, rd.getIData());
            NSNode node = PackageManager.createNode(pkg, name, nodeDef);
            // A node of another type, or null, counts as failure, since only an
            // NSReferenceDataDescriptor can be registered below.
            if (!(node instanceof NSReferenceDataDescriptor))
                throw new ServiceException("Reference data descriptor " + name + " could not be made");
            // Registers the new descriptor with the package, so that later lookups through
            // referenceData find it.
            PackageManager.registerBaseService(pkg, (NSReferenceDataDescriptor) node, true);
        } catch (ServiceException e) {
            throw e;
        } catch (Exception e) {
            throw new ServiceException(e);
        }
        p.put("message", "Reference data " + rd.getName() + " saved");
    }

    /** resultDocuments: the rows of "descriptorName" that meet "matchCriteria" (all rows without). */
    public static void filterDocuments(IData pipeline) throws ServiceException {
        IDataMap p = new IDataMap(pipeline);
        ReferenceData rd = referenceData(p);
        IData[] criteria = p.getAsIDataArray(NSReferenceDataDescriptor.KEY_MATCH_CRITERIA);
        // With no criteria, or an empty array, every row is read from the saved file; otherwise
        // only the rows that match the criteria are read.
        IData[] rows = criteria == null || criteria.length == 0
                ? RefDataFileUtil.getAllReferenceDataRecords(rd,
                        RefDataFileUtil.getSavedReferenceDataFile(rd.getPackageName(), rd.getDescriptorName()))
                : RefDataFileUtil.getReferenceDataRecords(rd, criteria);
        p.put(NSReferenceDataDescriptor.KEY_RESULT_DOCS, rows);
    }

    /** rows: the rows of "descriptorName" from startIndex to endIndex, and rowCount, the lines of its file. */
    public static void getReferenceDataRows(IData pipeline) throws ServiceException {
        IDataMap p = new IDataMap(pipeline);
        ReferenceData rd = referenceData(p);
        // startIndex defaults to 0 and endIndex to the file's line count, so with neither input
        // the whole file is read.
        int start = p.getAsInteger("startIndex", 0);
        int end = p.getAsInteger("endIndex", RefDataFileUtil.getNumOfLinesInFile(rd));
        p.put("rows", RefDataFileUtil.getReferenceDataRowsWithStartEndIndex(rd, start, end));
        // rowCount always counts the lines of the whole file, so with a range given it can exceed
        // the number of rows returned.
        p.put("rowCount", String.valueOf(RefDataFileUtil.getNumOfLinesInFile(rd)));
    }

    /** Deletes the descriptor service of "descriptorName" and its file. */
    public static void deleteReferenceData(IData pipeline) throws ServiceException {
        IDataMap p = new IDataMap(pipeline);
        ReferenceData rd = referenceData(p);
        // The file is removed first, then the descriptor node.
        RefDataFileUtil.deleteReferenceDataFile(rd.getPackageName(), rd.getDescriptorName());
        PackageManager.deleteService(NSName.create(rd.getDescriptorName()), true);
        p.put("message", "Reference data " + rd.getName() + " deleted");
    }

    private static ReferenceData referenceData(IDataMap p) throws ServiceException {
        String name = p.getAsString("descriptorName");
        // A missing name gives a null node, which fails below just like a node of another type.
        NSNode node = name == null ? null : Namespace.current().getNode(NSName.create(name));
        if (!(node instanceof NSReferenceDataDescriptor))
            throw new ServiceException("No reference data descriptor " + name);
        return ((NSReferenceDataDescriptor) node).getReferenceData();
    }
}
