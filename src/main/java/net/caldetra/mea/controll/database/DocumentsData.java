/*
 * Syncs stored Document rows with one JSON array of document records. Each record becomes a
 * Document and goes to an insert list if its id is not stored, or to an update list if any field
 * differs. Unchanged records are left alone. Keys picked from the old and new key lists by
 * Utils.getDifferencesListLong are then deleted, the lists are written in batches, and a timing
 * line is logged.
 */
package net.caldetra.mea.controll.database;

import java.util.ArrayList;
import java.util.List;

import net.caldetra.mea.model.greenDao.Document;
import net.caldetra.mea.model.greenDao.DocumentDao;
import net.caldetra.mea.util.Log;
import net.caldetra.mea.util.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DocumentsData extends DatabaseController {

    private static final String TAG = "DocumentsData";

    public DocumentsData(){
        super();
    }

    public void insertDocuments(JSONArray documents) {
        long start = System.currentTimeMillis();

        DocumentDao documentsDao = mDaoSession.getDocumentDao();
        long oldSize = documentsDao.count();

        try {

            List<Document> oldDocumentsList = documentsDao.loadAll();
            List<Long> oldPkList = new ArrayList<Long>();
            List<Long> newPkList = new ArrayList<Long>();

            for (Document currentOldDocument : oldDocumentsList) {
                oldPkList.add(currentOldDocument.getId());
            }

            List<Document> insertList = new ArrayList<Document>();
            List<Document> updateList = new ArrayList<Document>();

            for (int IndexForNewDocuments = 0; IndexForNewDocuments < documents.length(); IndexForNewDocuments++) {

                JSONObject dataObject = documents.getJSONObject(IndexForNewDocuments);
                // Every parsed id is recorded, unchanged ones included, so that unchanged
                // documents also count as present when the delete keys are picked.
                newPkList.add(dataObject.getLong("document_id"));

                // event_id arrives as a string and is parsed with Long.valueOf, so a non-numeric
                // value throws NumberFormatException, which the JSONException handler below does
                // not catch.
                Document newDocument = new Document(
                    dataObject.getLong("document_id"),
                    dataObject.getString("document_name"),
                    dataObject.getString("document_file"),
                    dataObject.getString("event_name"),
                    Long.valueOf(dataObject.getString("event_id"))
                );

                // The lookup checks only stored rows, so an id repeated within the same array is
                // queued for insert twice.
                Document oldDocument = documentsDao.load(newDocument.getId());
                if (oldDocument == null) {
                    insertList.add(newDocument);
                } else if (!(
                        newDocument.getDocument_name().equals(oldDocument.getDocument_name()) &&
                                newDocument.getDocument_file().equals(oldDocument.getDocument_file()) &&
                                newDocument.getEvent_name().equals(oldDocument.getEvent_name()) &&
                                newDocument.getEventId().equals(oldDocument.getEventId())
                )) {
                    updateList.add(newDocument);
                }
            }

            // Writes run only after the whole array is parsed, in the order delete, insert,
            // update, so a JSON error in any record leaves the table untouched.
            documentsDao.deleteByKeyInTx(Utils.getDifferencesListLong(oldPkList, newPkList, "Documents"));
            documentsDao.insertInTx(insertList);
            documentsDao.updateInTx(updateList);

            long deleted = 0;
            long newSize = documentsDao.count();

            // Only the net drop is logged. With 10 stored rows, 2 removed and 3 added, the count
            // becomes 11 and 0 is logged.
            if (oldSize > newSize) {
                deleted = oldSize - newSize;
            }

            long end = System.currentTimeMillis();

            Log.d(TAG, "InsertDocuments ElapsedTime = " + (end - start) + " | Entities: " + newSize + " | Inserted: " + insertList.size() + " | Updated: " + updateList.size() + " | Deleted: " + deleted);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
