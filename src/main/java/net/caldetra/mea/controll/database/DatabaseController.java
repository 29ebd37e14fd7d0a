/*
 * Holds the app's single greenDAO DaoMaster and DaoSession, built from AppSettings.db on first
 * use, and gives subclasses generic routines that sync a table with JSON data. Each routine loads
 * the stored keys and builds one entity per JSON object through an ObjectInsert callback. An
 * entity whose key is new goes to an insert list, and one that a Comparable or Updater marks as
 * changed goes to an update list. The routine then runs a keyed delete, a batch insert and a batch
 * update. The callbacks are the only table-specific parts: a subclass supplies the JSON-to-entity
 * mapping and the change test.
 */
package net.caldetra.mea.controll.database;

import de.greenrobot.dao.AbstractDao;

import java.util.ArrayList;
import java.util.List;

import net.caldetra.mea.interfaces.Id;
import net.caldetra.mea.model.greenDao.DaoMaster;
import net.caldetra.mea.model.greenDao.DaoSession;
import net.caldetra.mea.settings.AppSettings;
import net.caldetra.mea.settings.GlobalPreferences;
import net.caldetra.mea.util.Log;
import net.caldetra.mea.util.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DatabaseController {

    private static final String TAG = "AbstractDatabaseController";

    /**
     * Static, so every controller instance and getDaoSession share one master and one session.
     */
    private static DaoMaster mDaoMaster;
    public static DaoSession mDaoSession;
    /**
     * A per-instance reference to the preferences singleton, which subclasses use to store
     * configuration values.
     */
    protected GlobalPreferences mGlobalPreferences = GlobalPreferences.getInstance();

    /**
     * Constructing any controller creates the shared master and session if they do not exist yet,
     * and later instances reuse them.
     */
    public DatabaseController(){
        if(mDaoMaster == null){
            mDaoMaster = new DaoMaster(AppSettings.db);
        }

        if(mDaoSession == null){
            mDaoSession = mDaoMaster.newSession();
        }
    }

    private static void initDaoSession() {
        if(mDaoMaster == null){
            mDaoMaster = new DaoMaster(AppSettings.db);
        }

        if(mDaoSession == null){
            mDaoSession = mDaoMaster.newSession();
        }
    }

    /**
     * Single-object form of the sync. The new key list starts with 0 before the callback adds the
     * object's own key, and both key lists go to Utils.getDifferencesListLong for the delete step.
     */
    protected <T  extends Id> void insertJSONObject(JSONObject insertedJSONObject, AbstractDao<T, Long> dao, DatabaseController.ObjectInsert<T> insert, DatabaseController.Comparable<T> comparable){
        long start = System.currentTimeMillis();
        long oldSize = dao.count();

        JSONObject dataObject = null;

        T newObject = null;
        T oldObject = null;

        try {
            dataObject = insertedJSONObject;

            long poiImageID = 0;

            List<T> oldPoiList = dao.loadAll();
            List<Long> oldPkList = new ArrayList<>();

            List<Long> newPkList = new ArrayList<>();

            // Collects the stored keys by index, up to the row count read at the start.
            for(int Index=0; Index <oldSize;Index++){
                oldPkList.add(oldPoiList.get(Index).getId());
            }

            List<T> insertList = new ArrayList<>();
            List<T> updateList = new ArrayList<>();

            newPkList.add(poiImageID);
            newObject = insert.insert(newPkList,dataObject);

            oldObject = dao.load(newObject.getId());

            if(oldObject==null){
                insertList.add(newObject);
            }else if(!comparable.equals(newObject,oldObject)){
                updateList.add(newObject);
            }

            dao.deleteByKeyInTx(Utils.getDifferencesListLong(oldPkList,newPkList,"POI"));
            dao.insertInTx(insertList);
            dao.updateInTx(updateList);

            int deleted = 0;
            long newSize = dao.count();
            if(oldSize > newSize){
                deleted = (int) (oldSize - newSize);
            }
            long end = System.currentTimeMillis();
            Log.d(TAG, dao.getClass().getName() + " ElapsedTime = " + (end - start) + " | Entities: " + newSize + " | Inserted: " + insertList.size() +  " | Updated: " + updateList.size()+ " | Deleted: " + deleted);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads every element before touching the table. A JSONException from an element or from the
     * callback is caught and printed and leaves the table unchanged, because the delete, insert
     * and update calls come after the loop.
     */
    protected <T  extends Id> void insertJSONArray(JSONArray insertedJSONArray, AbstractDao<T, Long> dao, DatabaseController.ObjectInsert<T> insert, DatabaseController.Comparable<T> comparable){
        long start = System.currentTimeMillis();
        long oldSize = dao.count();

        JSONObject dataObject = null;

        T newObject = null;
        T oldObject = null;

        try {

            List<T> oldDataList = dao.loadAll();
            List<Long> oldPkList = new ArrayList<>();
            List<Long> newPkList = new ArrayList<>();

            for(T currentOldDataObject : oldDataList){
                oldPkList.add(currentOldDataObject.getId());
            }

            List<T> insertList = new ArrayList<>();
            List<T> updateList = new ArrayList<>();

            for(int indexForNewHints = 0; indexForNewHints < insertedJSONArray.length(); indexForNewHints ++){

                dataObject = insertedJSONArray.getJSONObject(indexForNewHints);
                newObject = insert.insert(newPkList,dataObject);

                // A key lookup for each element decides the list: no stored row means insert, a
                // stored row that Comparable calls different means update, and an equal row is
                // left as it is.
                oldObject = dao.load(newObject.getId());

                if(oldObject==null){
                    insertList.add(newObject);
                }else if(!comparable.equals(newObject, oldObject)) {
                    updateList.add(newObject);
                }
            }

            // The delete runs before the inserts and updates, and each of the three runs as its
            // own transaction.
            dao.deleteByKeyInTx(Utils.getDifferencesListLong(oldPkList,newPkList,""));
            dao.insertInTx(insertList);
            dao.updateInTx(updateList);

            // Counts only the net shrink. With 5 rows, 2 deleted and 1 inserted, the count becomes
            // 4, so 1 is logged as deleted. If inserts match or exceed deletes, 0 is logged.
            int deleted = 0;
            long newSize = dao.count();
            if(oldSize > newSize){
                deleted = (int) (oldSize - newSize);
            }
            long end = System.currentTimeMillis();
            Log.d(TAG, dao.getClass().getName() + " ElapsedTime = " + (end - start) + " | Entities: " + newSize + " | Inserted: " + insertList.size() +  " | Updated: " + updateList.size()+ " | Deleted: " + deleted);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same sync, but for a key already stored the Updater decides. It receives both versions and
     * adds to updateList whatever should be written, so it can carry fields over from the stored
     * row.
     */
    protected <T  extends Id> void insertJSONArray(JSONArray insertedJSONArray, AbstractDao<T, Long> dao, ObjectInsert<T> insert, Updater<T> updater){
        long start = System.currentTimeMillis();
        long oldSize = dao.count();

        JSONObject dataObject = null;

        T newObject = null;
        T oldObject = null;


        try {
            List<T> oldDataList = dao.loadAll();
            List<Long> oldPkList = new ArrayList<>();
            List<Long> newPkList = new ArrayList<>();

            for(T currentOldData : oldDataList){
                oldPkList.add(currentOldData.getId());
            }

            List<T> insertList = new ArrayList<>();
            List<T> updateList = new ArrayList<>();

            for(int indexForNewHints = 0; indexForNewHints < insertedJSONArray.length(); indexForNewHints ++){
                dataObject = insertedJSONArray.getJSONObject(indexForNewHints);
                newObject = insert.insert(newPkList, dataObject);
                oldObject = dao.load(newObject.getId());
                if(oldObject==null){
                    insertList.add(newObject);
                }else {
                    updater.update(newObject, oldObject, updateList);
                }

            }
            dao.deleteByKeyInTx(Utils.getDifferencesListLong(oldPkList, newPkList, ""));
            dao.insertInTx(insertList);
            dao.updateInTx(updateList);

            int deleted = 0;
            long newSize = dao.count();
            if (oldSize > newSize) {
                deleted = (int) (oldSize - newSize);
            }
            long end = System.currentTimeMillis();
            Log.d(TAG, dao.getClass().getName() + " ElapsedTime = " + (end - start) + " | Entities: " + newSize + " | Inserted: " + insertList.size() + " | Updated: " + updateList.size() + " | Deleted: " + deleted);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Static entry point that works without a controller instance and builds the shared session on
     * demand.
     */
    public static DaoSession getDaoSession(){
        if(mDaoSession == null){
            initDaoSession();
        }
        return mDaoSession;
    }


    /**
     * Returns true when the stored and incoming entities count as equal, which skips the update.
     * This is this class's own interface, not java.lang.Comparable.
     */
    protected interface Comparable<T>{
        boolean equals(T newObject, T oldObject);
    }

    /**
     * Builds an entity from one JSON object and is expected to add that entity's key to newPkList.
     * Any key it does not add is absent from the new key list given to the delete step.
     */
    protected interface ObjectInsert<T>{
        T insert(List<Long> newPkList,JSONObject dataObject) throws JSONException;

    }

    /**
     * Called only for keys already stored. The implementation chooses whether anything is added to
     * updateList, and what.
     */
    protected interface Updater<T> {
        void update(T newObject, T oldObject, List<T> updateList);
    }

    /**
     * Returns 0 when the key is missing or cannot be read as a long, so an absent value and a real
     * 0 look the same.
     */
    protected long getLongValue(final JSONObject jsonObject, final String key) {
        long ret = 0;
        try {
            ret = jsonObject.getLong(key);
        } catch (JSONException jsonException) {}
        return ret;
    }

}
