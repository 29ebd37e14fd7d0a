/*
 * Syncs stored Person rows of the "member" group with a JSON string of participant records, in two
 * variants: one for the public list and one for a logged-in session that also carries chat, email
 * and tag fields. Both parse the whole array first. A record is kept only if its setup flag is
 * "yes" or the preferences do not require completed setup. Each kept record goes to an insert list
 * or an update list, found by comparing it field by field with the stored row of the same id.
 * Stored member keys and kept keys go to Utils.getDifferencesListString to pick deletions, then
 * the batches are written and a timing line is logged.
 */
package net.caldetra.mea.controll.database;

import java.util.ArrayList;
import java.util.List;

import net.caldetra.mea.model.greenDao.Person;
import net.caldetra.mea.model.greenDao.PersonDao;
import net.caldetra.mea.util.Log;
import net.caldetra.mea.util.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ParticipantData extends DatabaseController {



    /**
     * This primary group is written on every person built here. Only stored persons with this
     * group supply old keys, so persons of other groups are never picked for deletion.
     */
    private static final String Group = "member";

    private static final String TAG = "ParticipantData";

    public ParticipantData(){
        super();
    }

	/**
	 * Public-list variant: chat, email flag and email are stored as empty strings and all six tags
	 * as -1. Every record must carry each key read below, since getString throws JSONException on
	 * a missing key and aborts the whole sync before anything is written.
	 */
	public void insertParticipants(String participantsdata) {

        long start = System.currentTimeMillis();

        PersonDao lecturDao = mDaoSession.getPersonDao();
        // Counts persons of every group, so the logged deleted figure is the net drop of the whole
        // table, not of members alone.
        long oldSize= lecturDao.count();

        try {
            JSONArray participants = new JSONArray(participantsdata);

            List<Person> oldPersonList = lecturDao.loadAll();
            List<Person> onlyPerson = new ArrayList<>();
            for(Person currentPerson : oldPersonList) {
                // equals is called on the stored group of every person, so every stored person is
                // expected to have a non-null primary group.
                if(currentPerson.getPrimaryGroup().equals(Group)) {
                    onlyPerson.add(currentPerson);
                }
            }
            List<String> oldPkList = new ArrayList<>();
            List<String> newPkList = new ArrayList<>();

            for (Person person : onlyPerson) {
                oldPkList.add(person.getID());
            }

            List<Person> insertList = new ArrayList<>();
            List<Person> updateList = new ArrayList<>();

            for (int IndexForNewParticipants = 0; IndexForNewParticipants < participants.length(); IndexForNewParticipants++) {
                JSONObject dataObject = participants.getJSONObject(IndexForNewParticipants);
                boolean setupCheck;
                // Example: "No" with the preference requiring setup gives false, so the record is
                // skipped. "YES" passes either way because the match ignores case.
                if (!dataObject.getString("member_setup_complete").equalsIgnoreCase("yes")){
                    if (mGlobalPreferences.getParticipantsListReqSetup()) {
                        setupCheck = false;
                    } else {
                        setupCheck = true;
                    }
                } else {
                    setupCheck = true;
                }

                // A skipped record's id never reaches newPkList, so a member stored by an earlier
                // sync can be picked for deletion once its setup flag stops being yes.
                if (setupCheck) {

                    newPkList.add(dataObject.getString("member_id"));

                    // The empty strings and -1 tags stand in for fields this list does not carry.
                    // A person stored earlier with real chat, email or tag values therefore fails
                    // the comparison below and is overwritten with these blanks.
                    Person newPerson = new Person (
                            dataObject.getString("member_id"),
                            dataObject.getString("member_title"),
                            dataObject.getString("member_firstname"),
                            dataObject.getString("member_lastname"),
                            "",
                            dataObject.getString("member_photo"),
                            dataObject.getString("member_thumbnail"),
                            "",
                            "",
                            dataObject.getString("member_company"),
                            dataObject.getString("member_position"),
                            dataObject.getString("member_desc"),
                            dataObject.getString("member_city"),
                            Group,
                            dataObject.getString("checkin"),
                            -1,
                            -1,
                            -1,
                            -1,
                            -1,
                            -1,
                            dataObject.getString("member_setup_complete")
                    );

                    // The lookup goes by id alone, whatever the group, so a stored person of
                    // another group with the same id is queued for update and takes the member
                    // group.
                    Person oldPerson = lecturDao.load(newPerson.getID());

                    if (oldPerson == null) {
                        insertList.add(newPerson);
                    } else if (!(  newPerson.getTitle().equals(oldPerson.getTitle()) &&
                            newPerson.getFirstname().equals(oldPerson.getFirstname()) &&
                            newPerson.getLastname().equals(oldPerson.getLastname()) &&
                            newPerson.getChatAllowed().equals(oldPerson.getChatAllowed()) &&
                            newPerson.getFotoPath().equals(oldPerson.getFotoPath()) &&
                            newPerson.getThumbnailPath().equals(oldPerson.getThumbnailPath()) &&
                            newPerson.getEmailAllowed().equals(oldPerson.getEmailAllowed()) &&
                            newPerson.getEmail().equals(oldPerson.getEmail()) &&
                            newPerson.getCompany().equals(oldPerson.getCompany()) &&
                            newPerson.getCompanyPosition().equals(oldPerson.getCompanyPosition()) &&
                            newPerson.getDesc().equals(oldPerson.getDesc()) &&
                            newPerson.getCity().equals(oldPerson.getCity()) &&
                            newPerson.getPrimaryGroup().equals(oldPerson.getPrimaryGroup()) &&
                            newPerson.getCheckin().equals(oldPerson.getCheckin()) &&
                            newPerson.getOwnTag1().equals(oldPerson.getOwnTag1()) &&
                            newPerson.getOwnTag2().equals(oldPerson.getOwnTag2()) &&
                            newPerson.getOwnTag3().equals(oldPerson.getOwnTag3()) &&
                            newPerson.getSearchTag1().equals(oldPerson.getSearchTag1()) &&
                            newPerson.getSearchTag2().equals(oldPerson.getSearchTag2()) &&
                            newPerson.getSearchTag3().equals(oldPerson.getSearchTag3()) &&
                            newPerson.getSetupComplete().equals(oldPerson.getSetupComplete())
                        )) {

                        updateList.add(newPerson);
                    }


                }
            }

            // Writes start only after the loop, in the order delete, insert, update, so a JSON
            // error in any record leaves the table unchanged.
            lecturDao.deleteByKeyInTx(Utils.getDifferencesListString(oldPkList, newPkList, "Participants"));
            lecturDao.insertInTx(insertList);
            lecturDao.updateInTx(updateList);

            long deleted = 0;
            long newSize = lecturDao.count();

            // As in the other sync methods, inserts can offset deletions here, so the logged
            // figure may be lower than the number of keys removed.
            if (oldSize > newSize) {
                deleted = (oldSize - newSize);
            }

            long end = System.currentTimeMillis();

            Log.d(TAG, "InsertParticipants ElapsedTime = " + (end - start) + " | Entities: " + newSize + " | Inserted: " + insertList.size() + " | Updated: " + updateList.size() + " | Deleted: " + deleted);

        } catch (JSONException e) {
            e.printStackTrace();
        }
	}

    /**
     * Logged-in variant: it also stores the chat flag, email flag, email and up to three own and
     * three search tag ids. Unlike insertParticipants, a record without member_setup_complete is
     * skipped instead of aborting the sync. Because its id never reaches newPkList, a stored
     * member with that id can be picked for deletion.
     */
    public void insertParticipantsLoggedIn(String participantsdata) {

        long start = System.currentTimeMillis();

        PersonDao lecturDao = mDaoSession.getPersonDao();
        long oldSize= lecturDao.count();

        try {
            JSONArray participants = new JSONArray(participantsdata);

            List<Person> oldPersonList = lecturDao.loadAll();
            List<Person> onlyPerson = new ArrayList<>();
            for(Person currentPerson : oldPersonList) {
                if(currentPerson.getPrimaryGroup().equals(Group)) {
                    onlyPerson.add(currentPerson);
                }
            }
            List<String> oldPkList = new ArrayList<>();
            List<String> newPkList = new ArrayList<>();

            for (Person person : onlyPerson) {
                oldPkList.add(person.getID());
            }

            List<Person> insertList = new ArrayList<>();
            List<Person> updateList = new ArrayList<>();

            for (int IndexForNewParticipants = 0; IndexForNewParticipants < participants.length(); IndexForNewParticipants++) {

                JSONObject dataObject = participants.getJSONObject(IndexForNewParticipants);

                // has() is false only for an absent key. Once a record passes, every other key
                // read with getString, including member_chat, member_email_flag and member_email,
                // is still required.
                if (dataObject.has("member_setup_complete")) {
                    boolean setupCheck;
                    if (!dataObject.getString("member_setup_complete").equalsIgnoreCase("yes")){
                        if (mGlobalPreferences.getParticipantsListReqSetup()) {
                            setupCheck = false;
                        } else {
                            setupCheck = true;
                        }
                    } else {
                        setupCheck = true;
                    }

                    if (setupCheck) {

                        // The id is recorded before the tags are parsed. A has_tags or search_tags
                        // value that is present but not an array throws JSONException and aborts
                        // the whole sync.
                        newPkList.add(dataObject.getString("member_id"));

                        // Tags vv
                        int ownTags1 = -1;
                        int ownTags2 = -1;
                        int ownTags3 = -1;

                        // isNull is true for an absent key or a JSON null, and then the tags stay
                        // -1. If an array is present, missing or non-numeric positions stay -1 too,
                        // so [5] yields 5, -1, -1.
                        if ((!dataObject.isNull("has_tags"))){
                            JSONArray ownTags = dataObject.getJSONArray("has_tags");

                            ownTags1 = ownTags.optInt(0, -1);
                            ownTags2 = ownTags.optInt(1, -1);
                            ownTags3 = ownTags.optInt(2, -1);
                        }

                        int searchTags1 = -1;
                        int searchTags2 = -1;
                        int searchTags3 = -1;

                        // Same rules as has_tags: null keeps -1, and short arrays fill the rest
                        // with -1.
                        if ((!dataObject.isNull("search_tags"))){
                            JSONArray searchTags = dataObject.getJSONArray("search_tags");

                            searchTags1 = searchTags.optInt(0, -1);
                            searchTags2 = searchTags.optInt(1, -1);
                            searchTags3 = searchTags.optInt(2, -1);
                        }
                        // Tags ^^

                        Person newPerson = new Person(
                                dataObject.getString("member_id"),
                                dataObject.getString("member_title"),
                                dataObject.getString("member_firstname"),
                                dataObject.getString("member_lastname"),
                                dataObject.getString("member_chat"),
                                dataObject.getString("member_photo"),
                                dataObject.getString("member_thumbnail"),
                                dataObject.getString("member_email_flag"),
                                dataObject.getString("member_email"),
                                dataObject.getString("member_company"),
                                dataObject.getString("member_position"),
                                dataObject.getString("member_desc"),
                                dataObject.getString("member_city"),
                                Group,
                                dataObject.getString("checkin"),
                                ownTags1,
                                ownTags2,
                                ownTags3,
                                searchTags1,
                                searchTags2,
                                searchTags3,
                                dataObject.getString("member_setup_complete")
                        );

                        // Same lookup and full-field comparison as the public variant. Here the
                        // tag values come from the record, so a tag change alone is enough to
                        // queue an update.
                        Person oldPerson = lecturDao.load(newPerson.getID());

                        if (oldPerson == null) {
                            insertList.add(newPerson);
                        } else if (!(
                                newPerson.getTitle().equals(oldPerson.getTitle()) &&
                                newPerson.getFirstname().equals(oldPerson.getFirstname()) &&
                                newPerson.getLastname().equals(oldPerson.getLastname()) &&
                                newPerson.getChatAllowed().equals(oldPerson.getChatAllowed()) &&
                                newPerson.getFotoPath().equals(oldPerson.getFotoPath()) &&
                                newPerson.getThumbnailPath().equals(oldPerson.getThumbnailPath()) &&
                                newPerson.getEmailAllowed().equals(oldPerson.getEmailAllowed()) &&
                                newPerson.getEmail().equals(oldPerson.getEmail()) &&
                                newPerson.getCompany().equals(oldPerson.getCompany()) &&
                                newPerson.getCompanyPosition().equals(oldPerson.getCompanyPosition()) &&
                                newPerson.getDesc().equals(oldPerson.getDesc()) &&
                                newPerson.getCity().equals(oldPerson.getCity()) &&
                                newPerson.getPrimaryGroup().equals(oldPerson.getPrimaryGroup()) &&
                                newPerson.getCheckin().equals(oldPerson.getCheckin()) &&
                                newPerson.getOwnTag1().equals(oldPerson.getOwnTag1()) &&
                                newPerson.getOwnTag2().equals(oldPerson.getOwnTag2()) &&
                                newPerson.getOwnTag3().equals(oldPerson.getOwnTag3()) &&
                                newPerson.getSearchTag1().equals(oldPerson.getSearchTag1()) &&
                                newPerson.getSearchTag2().equals(oldPerson.getSearchTag2()) &&
                                newPerson.getSearchTag3().equals(oldPerson.getSearchTag3()) &&
                                newPerson.getSetupComplete().equals(oldPerson.getSetupComplete())
                        )) {

                            updateList.add(newPerson);
                        }
                    }

                }
            }

            // The same delete, insert, update order follows the full parse, so nothing is written
            // if any record fails.
            lecturDao.deleteByKeyInTx(Utils.getDifferencesListString(oldPkList, newPkList, "ParticipantsLoggedIn"));
            lecturDao.insertInTx(insertList);
            lecturDao.updateInTx(updateList);

            long deleted = 0;
            long newSize = lecturDao.count();

            if (oldSize > newSize) {
                deleted = (oldSize - newSize);
            }

            long end = System.currentTimeMillis();

            Log.d(TAG, "InsertParticipantsLoggedIn ElapsedTime = " + (end - start) + " | Entities: " + newSize + " | Inserted: " + insertList.size() + " | Updated: " + updateList.size() + " | Deleted: " + deleted);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
