/*
 * Writes one JSON data package into the local greenDao tables and the global preferences.
 * insertOfflineData reads every top-level section first and then hands each one to its own insert
 * method in a fixed order. Most table methods follow one pattern: collect the keys of the stored
 * rows, build an entity for each JSON entry, insert it when its key is unknown, queue an update
 * when a compared field differs, then delete the keys that Utils returns for the old and new key
 * lists. Link tables, the menu, the content texts and the single survey, quiz and POI-image rows
 * use variants of this pattern, and each step logs its elapsed time and its counts.
 */
package net.caldetra.mea.controll.database;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.List;

import net.caldetra.mea.model.greenDao.Answer;
import net.caldetra.mea.model.greenDao.AnswerDao;
import net.caldetra.mea.model.greenDao.BeaconRegion;
import net.caldetra.mea.model.greenDao.Block;
import net.caldetra.mea.model.greenDao.BlockCategory;
import net.caldetra.mea.model.greenDao.BlockHasCategory;
import net.caldetra.mea.model.greenDao.ContextHint;
import net.caldetra.mea.model.greenDao.CustomPage;
import net.caldetra.mea.model.greenDao.CustomPageDao;
import net.caldetra.mea.model.greenDao.Day;
import net.caldetra.mea.model.greenDao.Document;
import net.caldetra.mea.model.greenDao.Event;
import net.caldetra.mea.model.greenDao.EventAnswer;
import net.caldetra.mea.model.greenDao.EventAnswerDao;
import net.caldetra.mea.model.greenDao.EventVoting;
import net.caldetra.mea.model.greenDao.EventVotingDao;
import net.caldetra.mea.model.greenDao.EventsHaveSpeakers;
import net.caldetra.mea.model.greenDao.EventsHaveSpeakersDao;
import net.caldetra.mea.model.greenDao.Exhibitor;
import net.caldetra.mea.model.greenDao.GroupIsInGroup;
import net.caldetra.mea.model.greenDao.GroupIsInGroupDao;
import net.caldetra.mea.model.greenDao.ImagePOI;
import net.caldetra.mea.model.greenDao.ImagePOIDao;
import net.caldetra.mea.model.greenDao.LeadQuestion;
import net.caldetra.mea.model.greenDao.LeadQuestionOption;
import net.caldetra.mea.model.greenDao.LeadQuestionOptionDao;
import net.caldetra.mea.model.greenDao.News;
import net.caldetra.mea.model.greenDao.NewsDao;
import net.caldetra.mea.model.greenDao.Nominee;
import net.caldetra.mea.model.greenDao.NomineeCategory;
import net.caldetra.mea.model.greenDao.Person;
import net.caldetra.mea.model.greenDao.PersonDao;
import net.caldetra.mea.model.greenDao.Photo;
import net.caldetra.mea.model.greenDao.PointsOfInterest;
import net.caldetra.mea.model.greenDao.PointsOfInterestDao;
import net.caldetra.mea.model.greenDao.Product;
import net.caldetra.mea.model.greenDao.Question;
import net.caldetra.mea.model.greenDao.QuestionDao;
import net.caldetra.mea.model.greenDao.Quiz;
import net.caldetra.mea.model.greenDao.QuizAnswer;
import net.caldetra.mea.model.greenDao.QuizAnswerDao;
import net.caldetra.mea.model.greenDao.QuizDao;
import net.caldetra.mea.model.greenDao.QuizQuestion;
import net.caldetra.mea.model.greenDao.QuizQuestionDao;
import net.caldetra.mea.model.greenDao.Role;
import net.caldetra.mea.model.greenDao.Sponsor;
import net.caldetra.mea.model.greenDao.SponsorCategory;
import net.caldetra.mea.model.greenDao.Survey;
import net.caldetra.mea.model.greenDao.SurveyDao;
import net.caldetra.mea.model.greenDao.Tag;
import net.caldetra.mea.model.greenDao.UserGroup;
import net.caldetra.mea.util.Log;
import net.caldetra.mea.util.Utils;
import net.caldetra.mea.view.fragments.MainMenuFragment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every method works through mDaoSession and mGlobalPreferences, inherited from
 * DatabaseController. The class declares no instance fields of its own, so each run depends only
 * on the current database contents and on the JSON passed in.
 */
public class OfflineData extends DatabaseController {

	/**
	 * Log tag shared by every timing and count message this class writes.
	 */
	private final static String TAG = "OfflineController";
	/**
	 * Primary group written into every speaker built here. insertSpeakers also uses it to pick
	 * which stored persons count as old speakers, so persons in other groups never enter its
	 * delete list.
	 */
	private final static String Group = "speaker";

	/**
	 * Takes the whole package as one JSON string. Every top-level lookup runs before the first
	 * insert, so a missing or mistyped top-level key throws before anything is written. The
	 * elapsed time is logged even when parsing fails.
	 */
	public void insertOfflineData(String personJson) {
		long start = System.currentTimeMillis();
		try {
			JSONObject jObject = new JSONObject(personJson);

			JSONArray daysJSON = jObject.getJSONArray("days");
			JSONArray blockCategoriesJSON = jObject
					.getJSONArray("block_categories");
			JSONArray blocksJSON = jObject.getJSONArray("blocks");
			JSONArray eventsJSON = jObject.getJSONArray("events");
			JSONArray speakersJSON = jObject.getJSONArray("speakers");
			JSONArray rolesJSON = jObject.getJSONArray("roles");
			JSONArray eventsHaveSpeakerJSON = jObject
					.getJSONArray("events_have_speakers");
			JSONArray nomineeCategoriesJSON = jObject
					.getJSONArray("nominee_categories");
			JSONArray nomineesJSON = jObject.getJSONArray("nominees");
			JSONArray exhibitorsJSON = jObject.getJSONArray("exhibitors");
			JSONArray sponsorsJSON = jObject.getJSONArray("sponsors");
			JSONArray sponsorCategoriesJSON = jObject
					.getJSONArray("sponsor_categories");
			JSONArray newsJSON = jObject.getJSONArray("news");
			JSONArray photosJSON = jObject.getJSONArray("photos");
			JSONArray eventVotingJSON = jObject.getJSONArray("event_voting");
			JSONArray pagesJSON = jObject.getJSONArray("pages");
			JSONArray tagsJSON = jObject.getJSONArray("tags");
			JSONObject contentJSON = jObject.getJSONObject("content");
			JSONArray leadQuestionsJSON = jObject
					.getJSONArray("lead_questions");
			JSONArray leadQuestionOptionsJSON = jObject
					.getJSONArray("lead_question_options");
			JSONArray groupsJSON = jObject.getJSONArray("groups");
			JSONArray groupIsInGroupJSON = jObject
					.getJSONArray("group_is_in_group");
			JSONArray contextHintJSONArray = jObject
					.getJSONArray("beacon_context_hints");
			JSONArray regionJSONArray = jObject
					.getJSONArray("beacon_regions");
			JSONArray productJSONArray = jObject
					.getJSONArray("products");
			JSONObject poiObject = jObject.getJSONObject("pois");
			JSONArray menuJSON = jObject.getJSONArray("menu");
			JSONArray globalVotingJSON = jObject.getJSONArray("global_voting");
			JSONArray quizJSON = jObject.getJSONArray("quiz");
			JSONArray documentJSON = jObject.getJSONArray("documents");

			// The menu goes first and is stored as raw JSON in preferences rather than in a table.
			insertMenu(menuJSON);

			insertDays(daysJSON);
			insertBlockCategories(blockCategoriesJSON);
			// The same blocks array feeds two steps: first the block rows, then the
			// block-to-category links read from each block's block_categories field.
			insertBlocks(blocksJSON);
			insertBlockHasCategory(blocksJSON);
			insertEvents(eventsJSON);
			// Voting data goes in as a string because insertEventVoting parses it with Jackson
			// into typed JSON entities rather than walking the org.json array.
			insertEventVoting(eventVotingJSON.toString());
			// News is written before speakers and the rest. Its method also refreshes the menu
			// counter once the news rows are stored.
			insertNews(newsJSON);
			insertSpeakers(speakersJSON);
			insertRoles(rolesJSON);
			insertEventsHaveSpeakers(eventsHaveSpeakerJSON);
			insertNomineeCategories(nomineeCategoriesJSON);
			insertNominees(nomineesJSON);
			insertExhibitors(exhibitorsJSON);
			insertSponsors(sponsorsJSON);
			insertSponsorCategories(sponsorCategoriesJSON);
			insertPhotos(photosJSON);
			insertContent(contentJSON);
			insertCustomPages(pagesJSON);
			insertTags(tagsJSON);
			insertLeadQuestions(leadQuestionsJSON);
			insertLeadQuestionOptions(leadQuestionOptionsJSON);
			insertGroups(groupsJSON);
			insertGroupParents(groupIsInGroupJSON);
			insertContextHints(contextHintJSONArray);
			insertBeaconRegions(regionJSONArray);
			insertProducts(productJSONArray);
			// The pois object serves two steps: its data array fills the POI table, and its image
			// string fills the single image row.
			insertPOI(poiObject);
			insertPOIImage(poiObject);
			insertSurveyData(globalVotingJSON);
			insertQuizData(quizJSON);
			insertDocuments(documentJSON);

		} catch (JSONException e) {
			e.printStackTrace();
		}

		long end = System.currentTimeMillis();
		Log.b(TAG, "InsertOfflineData ElapsedTime = " + (end - start));
	}

	/**
	 * Stores the menu array as text and then asks MainMenuFragment to rebuild from it. The broad
	 * catch keeps a failure in either call from stopping the caller. Both calls still run before
	 * the time is logged.
	 */
	private void insertMenu(JSONArray menuJSON) {
		long start = System.currentTimeMillis();

		try {
			mGlobalPreferences.setMenu(menuJSON.toString());
			MainMenuFragment.updateMenu();
		} catch (Exception e) {
			e.printStackTrace();
		}

		long end = System.currentTimeMillis();
		Log.b(TAG, "InsertMenu ElapsedTime = " + (end - start));
	}

	/**
	 * Days are keyed by day_id. The comparator looks only at the date, so a day whose date is
	 * unchanged is treated as unchanged.
	 */
	private void insertDays(JSONArray daysJSON) {
		// The builder records each JSON key in newPkList before it returns the entity, so the key
		// list and the built rows come from the same entries.
		insertJSONArray(daysJSON, mDaoSession.getDayDao(), new ObjectInsert<Day>() {
			@Override
			public Day insert(List<Long> newPkList, JSONObject dataObject) throws JSONException {
				newPkList.add(dataObject.getLong("day_id"));
				return new Day(dataObject.getLong("day_id"), dataObject.getString("day_date"));
			}
		}, new Comparable<Day>() {
			@Override
			public boolean equals(Day newDay, Day oldDay) {
				return newDay.getDay_date().equals(oldDay.getDay_date());
			}
		});
	}

	/**
	 * Category position and color are read and compared as strings, so a change from "1" to "01"
	 * counts as a difference.
	 */
	private void insertBlockCategories(JSONArray categoriesJSON) {
		insertJSONArray(categoriesJSON, mDaoSession.getBlockCategoryDao(), new ObjectInsert<BlockCategory>() {
			@Override
			public BlockCategory insert(List<Long> newPkList, JSONObject dataObject) throws JSONException {
				newPkList.add(dataObject.getLong("category_id"));
				return new BlockCategory(dataObject.getLong("category_id"), dataObject.getString("category_name"),
						dataObject.getString("category_position"), dataObject.getString("category_color"));
			}
		}, new Comparable<BlockCategory>() {
			@Override
			public boolean equals(BlockCategory newCategory, BlockCategory oldCategory) {
				return newCategory.getName().equals(oldCategory.getName()) && newCategory.getPosition().equals(oldCategory.getPosition())
						&& newCategory.getColor().equals(oldCategory.getColor());
			}
		});
	}

	/**
	 * Each block keeps day_id and event_id as references. Those two ids are compared along with
	 * the start, end and room texts.
	 */
	private void insertBlocks(JSONArray blocksJSON) {
		insertJSONArray(blocksJSON, mDaoSession.getBlockDao(), new ObjectInsert<Block>() {
			@Override
			public Block insert(List<Long> newPkList, JSONObject dataObject) throws JSONException {
				newPkList.add(dataObject.getLong("block_id"));
				Block newBlock =new Block(dataObject.getLong("block_id"), dataObject.getString("block_start"),
						dataObject.getString("block_end"), dataObject.getString("block_room"),
						dataObject.getLong("day_id"), dataObject.getLong("event_id"));
				return newBlock;
			}
		}, new Comparable<Block>() {
			@Override
			public boolean equals(Block newBlock, Block oldBlock) {
				return newBlock.getStart().equals(oldBlock.getStart()) && newBlock.getEnd().equals(oldBlock.getEnd())
						&& newBlock.getRoom().equals(oldBlock.getRoom()) && newBlock.getDayID() == oldBlock.getDayID()
						&& newBlock.getEventID() == oldBlock.getEventID();
			}
		});
	}

	/**
	 * inserts blocks with their categoryIDs (many:many)
	 */
	private void insertBlockHasCategory(JSONArray blocksJSON) {
		mDaoSession.getBlockHasCategoryDao().deleteAll();
		List<BlockHasCategory> blockHasCategoryList = new ArrayList<BlockHasCategory>();
		for (int i = 0; i < blocksJSON.length(); i++) {
			try {
				JSONObject dataObject = blocksJSON.getJSONObject(i);
				Long blockID = dataObject.getLong("block_id");
				// The value must be a JSON array. Anything else throws JSONException, which the
				// catch below handles, so only this block is skipped.
				JSONArray blockCategories = dataObject
						.getJSONArray("block_categories");
				for (int j = 0; j < blockCategories.length(); j++) {
					// Each category id is read with getLong, so a non-numeric entry throws and
					// drops the rest of that block's pairs, including any not yet read.
					Long categoryID = blockCategories.getLong(j);
					blockHasCategoryList.add(new BlockHasCategory(blockID,
							categoryID));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// insertOrReplace lets a pair that appears twice in the JSON collapse into one stored row
		// instead of failing the batch.
		mDaoSession.getBlockHasCategoryDao().insertOrReplaceInTx(
				blockHasCategoryList);
	}

	/**
	 * Events use an Updater instead of a plain comparator, so local user state can be carried over
	 * when server data changes.
	 */
	private void insertEvents(JSONArray eventsJSON){
		insertJSONArray(eventsJSON, mDaoSession.getEventDao(), new ObjectInsert<Event>() {
			@Override
			public Event insert(List<Long> newPkList, JSONObject dataObject) throws JSONException {
				newPkList.add(dataObject.getLong("event_id"));
				// event_options must be an object, but each flag inside it is optional: optInt
				// gives 0 for a missing key before Utils.intToBool converts it. The "detail" key
				// is read twice, once as a string defaulting to "0" and once as an int flag.
				JSONObject options = dataObject.getJSONObject("event_options");
				// The two false values and the trailing -1 fill the local fields a new event
				// starts with. The update callback below copies the stored values of the rated,
				// planner and note fields over them.
				return new Event(dataObject.getLong("event_id"), dataObject.getString("event_name"),
						dataObject.getString("event_desc"), false, options.optString("detail", "0"),
						false, Utils.intToBool(options.optInt("livevoting", 0)),
						Utils.intToBool(options.optInt("eventrating", 0)), Utils.intToBool(options.optInt("eventsurvey", 0)),
						Utils.intToBool(options.optInt("notes", 0)), Utils.intToBool(options.optInt("question", 0)),
						Utils.intToBool(options.optInt("planner", 0)), Utils.intToBool(options.optInt("detail", 0)),
						Utils.intToBool(options.optInt("documents", 0)), (long)-1);
			}
		}, new Updater<Event>() {
			@Override
			public void update(Event newEvent, Event oldEvent, List<Event> updateList) {
				// An event is rewritten only when one of these server-side fields differs. Before
				// it is queued, the stored rating flag, planner flag and note id are copied into
				// the new entity so the update does not reset them.
				if(!(newEvent.getName().equals(oldEvent.getName()) && newEvent.getDesc().equals(oldEvent.getDesc())
						&& newEvent.getHasDetail().equals (oldEvent.getHasDetail()) && newEvent.getLivevoting().equals(oldEvent.getLivevoting())
						&& newEvent.getEventrating().equals(oldEvent.getEventrating()) && newEvent.getEventsurvey().equals(oldEvent.getEventsurvey())
						&& newEvent.getNotes().equals(oldEvent.getNotes()) && newEvent.getQuestion().equals(oldEvent.getQuestion())
						&& newEvent.getPlanner().equals(oldEvent.getPlanner()) && newEvent.getDetail().equals(oldEvent.getDetail())
						&& newEvent.getDocuments().equals(oldEvent.getDocuments()))){
					newEvent.setIsRated(oldEvent.getIsRated());
					newEvent.setIsInPlanner(oldEvent.getIsInPlanner());
					newEvent.setNoteID(oldEvent.getNoteID());
					updateList.add(newEvent);
				}
			}
		});
	}

	/**
	 * Handles votings and their answers together because answers arrive nested inside each voting.
	 * The row counts taken before the changes are used later to report how many rows disappeared.
	 */
	private void insertEventVoting(String eventVotingString) {
		long start = System.currentTimeMillis();

		EventVotingDao eventVotingDao = mDaoSession.getEventVotingDao();
		// Counts are taken before loadAll and before any write, so they describe the table as it
		// was before this run.
		long oldSizeVoting = eventVotingDao.count();
		
		EventAnswerDao eventAnswerDao = mDaoSession.getEventAnswerDao();
		long oldSizeAnswer = eventAnswerDao.count();

		try {

			// INSERT/UPDATE EVENT VOTING OBJECTS
			List<EventVoting> oldEventVotingList = eventVotingDao.loadAll();
			List<Long> oldEVPkList = new ArrayList<Long>();
			List<Long> newEVPkList = new ArrayList<Long>();

			for (EventVoting currentOldEventVoting : oldEventVotingList) {
				oldEVPkList.add(currentOldEventVoting.getId());
			}

			List<EventVoting> insertEventVotingList = new ArrayList<EventVoting>();
			List<EventVoting> updateEventVotingList = new ArrayList<EventVoting>();

			// INSERT/UPDATE EVENT ANSWERS OBJECTS
			List<EventAnswer> oldEventAnswersList = eventAnswerDao.loadAll();
			List<Long> oldEAPkList = new ArrayList<Long>();
			List<Long> newEAPkList = new ArrayList<Long>();

			for (EventAnswer currentOldEventAnswer : oldEventAnswersList) {
				oldEAPkList.add(currentOldEventAnswer.getId());
			}

			List<EventAnswer> insertEventAnswerList = new ArrayList<EventAnswer>();
			List<EventAnswer> updateEventAnswerList = new ArrayList<EventAnswer>();

			EventVoting oldEventVoting = null;
			// Jackson maps the string into JSON-side EventVoting objects. getEntity then turns
			// each one into the greenDao entity of the same name, which is why both types are
			// written with full package names.
			ObjectMapper om = new ObjectMapper();
			List<net.caldetra.mea.entity.json.EventVoting> eventVotingList = om.readValue(
					eventVotingString,
					new TypeReference<List<net.caldetra.mea.entity.json.EventVoting>>() {
					});

			int eventVotingPosition = 0;
			for (net.caldetra.mea.entity.json.EventVoting eventVoting : eventVotingList) {
				EventVoting newEventVoting = eventVoting.getEntity();
				// Position is the index in the incoming array, so the first voting gets 0 and the
				// second gets 1. Reordering votings on the server therefore changes positions and
				// triggers updates even when nothing else changed.
				newEventVoting.setPosition(eventVotingPosition);
				eventVotingPosition++;
				newEVPkList.add(newEventVoting.getId());

				// Each voting is looked up by key one at a time, so the loaded list above serves
				// only to collect the old keys.
				oldEventVoting = eventVotingDao.load(newEventVoting.getId());
				if (oldEventVoting == null) {
					insertEventVotingList.add(newEventVoting);
				} else {
					boolean similar = newEventVoting.getName().equals(
							oldEventVoting.getName())
							&& newEventVoting.getType().equals(
									oldEventVoting.getType())
							&& newEventVoting.getEventId() == oldEventVoting.getEventId()
							&& newEventVoting.getPosition().equals(
									oldEventVoting.getPosition());
					if (!similar)
						updateEventVotingList.add(newEventVoting);
				}

				// A voting without answers simply adds no answer keys, so its stored answers fall
				// into the old-versus-new comparison like any other removed answer.
				if (eventVoting.getAnswers() != null) {
					for (net.caldetra.mea.entity.json.EventAnswer answer : eventVoting.getAnswers()) {
						EventAnswer newEventAnswer = answer.getEntity();
						// Answers carry no parent id of their own in this mapping. The id of the
						// enclosing voting is set here before comparing, though only the answer
						// name is compared.
						newEventAnswer.setEventVotingId(newEventVoting.getId());
						newEAPkList.add(newEventAnswer.getId());
						
						EventAnswer oldEventAnswer = eventAnswerDao.load(newEventAnswer.getId());
						if(oldEventAnswer == null){
							insertEventAnswerList.add(newEventAnswer);
						}else{
							boolean similar2 = newEventAnswer.getName().equals(
									oldEventAnswer.getName());
							if (!similar2){
								updateEventAnswerList.add(newEventAnswer);
							}
						}
					}
				}

			}
			
			// INSERT/ VOTING UPDATE AND DELETE HERE
			eventVotingDao.deleteByKeyInTx(Utils.getDifferencesListLong(
					oldEVPkList, newEVPkList, "EventVoting"));
			eventVotingDao.insertInTx(insertEventVotingList);
			eventVotingDao.updateInTx(updateEventVotingList);
			// Deleted is the net shrink of the table, not the exact number removed. For example,
			// old 10 rows, 3 removed and 2 inserted leaves 9, which logs 1 deleted, and growth
			// logs 0.
			long deletedVoting = 0;
			long newSizeVoting = eventVotingDao.count();
			
			if(oldSizeVoting > newSizeVoting){
				deletedVoting = oldSizeVoting - newSizeVoting;
			}
			
			long end = System.currentTimeMillis();
			Log.d(TAG, "InsertEventVotings ElapsedTime = " + (end - start)
					+ " | Entities: " + newSizeVoting + " | Inserted: " + insertEventVotingList.size() + " | Updated: " + updateEventVotingList.size()
					+ " | Deleted: " + deletedVoting);
			
			//INSERT/ ANSWER UPDATE AND DELETE HERE
			eventAnswerDao.deleteByKeyInTx(Utils.getDifferencesListLong(
					oldEAPkList, newEAPkList, "EventVotingAnswers"));
			eventAnswerDao.insertInTx(insertEventAnswerList);
			eventAnswerDao.updateInTx(updateEventAnswerList);
			long deletedAnswer = 0;
			long newSizeAnswer = eventAnswerDao.count();
			
			if(oldSizeAnswer > newSizeAnswer){
				deletedAnswer = oldSizeAnswer - newSizeAnswer;
			}
			
			// end is taken again but start is unchanged, so the answer log shows the time for
			// votings and answers together.
			end = System.currentTimeMillis();
			Log.d(TAG, "InsertEventVotingAnswers ElapsedTime = " + (end - start)
					+ " | Entities: " + newSizeAnswer + " | Inserted: " + insertEventAnswerList.size()+ " | Updated: " + updateEventAnswerList.size()
					+ " | Deleted: " + deletedAnswer);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Speakers live in the shared person table. Only rows whose primary group matches Group supply
	 * old keys, so the delete step can remove only speakers. Keys are strings, so the string
	 * variant of the difference helper is used.
	 */
	private void insertSpeakers(JSONArray speakersJSON) {
		long start = System.currentTimeMillis();
		PersonDao personDao = mDaoSession.getPersonDao();
		long oldSize = personDao.count();
		try {
			List<Person> oldPersonList = personDao.loadAll();
			List<Person> onlySpeaker = new ArrayList<Person>();
			for (Person currentPerson : oldPersonList) {
				if (currentPerson.getPrimaryGroup().equals(Group)) {
					onlySpeaker.add(currentPerson);
				}
			}
			List<String> oldPkList = new ArrayList<String>();
			List<String> newPkList = new ArrayList<String>();

			for (Person currentOldSpeaker : onlySpeaker) {
				oldPkList.add(currentOldSpeaker.getID());
			}

			List<Person> insertList = new ArrayList<Person>();
			List<Person> updateList = new ArrayList<Person>();

			boolean similar = false;

			for (int IndexForNewSpeakers = 0; IndexForNewSpeakers < speakersJSON
					.length(); IndexForNewSpeakers++) {
				JSONObject dataObject = speakersJSON
						.getJSONObject(IndexForNewSpeakers);
				newPkList.add(dataObject.getString("speaker_id"));
				// Fields the speaker JSON does not carry are filled with Group, an empty string
				// and six -1 values. These constants take part in the comparison below like any
				// other field.
				Person newSpeaker = new Person(
						dataObject.getString("speaker_id"),
						dataObject.getString("speaker_title"),
						dataObject.getString("speaker_firstname"),
						dataObject.getString("speaker_familyname"),
						dataObject.getString("speaker_chat"),
						dataObject.getString("speaker_pic"),
						dataObject.getString("speaker_thumbnail"),
						dataObject.getString("speaker_email_flag"),
						dataObject.getString("speaker_email"),
						dataObject.getString("speaker_company"),
						dataObject.getString("speaker_position"),
						dataObject.getString("speaker_desc"),
						dataObject.getString("speaker_city"), Group, "", -1, -1,
						-1, -1, -1, -1,
						dataObject.getString("speaker_setup_complete"));
				// The lookup uses the whole person table, not just speakers. A person of another
				// group with the same id counts as existing, differs in primary group and is
				// therefore queued to be rewritten as a speaker.
				Person oldSpeaker = personDao.load(newSpeaker.getID());
				if (oldSpeaker == null) {
					insertList.add(newSpeaker);
				} else {

					// Each equals call needs non-null values from the stored row. Any difference
					// in these fields queues a full rewrite of the row.
					similar = newSpeaker.getTitle().equals(
							oldSpeaker.getTitle())
							&& newSpeaker.getFirstname().equals(
									oldSpeaker.getFirstname())
							&& newSpeaker.getLastname().equals(
									oldSpeaker.getLastname())
							&& newSpeaker.getChatAllowed().equals(
									oldSpeaker.getChatAllowed())
							&& newSpeaker.getFotoPath().equals(
									oldSpeaker.getFotoPath())
							&& newSpeaker.getThumbnailPath().equals(
									oldSpeaker.getThumbnailPath())
							&& newSpeaker.getEmailAllowed().equals(
									oldSpeaker.getEmailAllowed())
							&& newSpeaker.getEmail().equals(
									oldSpeaker.getEmail())
							&& newSpeaker.getCompany().equals(
									oldSpeaker.getCompany())
							&& newSpeaker.getCompanyPosition().equals(
									oldSpeaker.getCompanyPosition())
							&& newSpeaker.getDesc().equals(
									oldSpeaker.getDesc())
							&& newSpeaker.getCity().equals(
									oldSpeaker.getCity())
							&& newSpeaker.getPrimaryGroup().equals(
									oldSpeaker.getPrimaryGroup())
							&& newSpeaker.getCheckin().equals(
									oldSpeaker.getCheckin())
							&& newSpeaker.getOwnTag1().equals(
									oldSpeaker.getOwnTag1())
							&& newSpeaker.getOwnTag2().equals(
									oldSpeaker.getOwnTag2())
							&& newSpeaker.getOwnTag3().equals(
									oldSpeaker.getOwnTag3())
							&& newSpeaker.getSearchTag1().equals(
									oldSpeaker.getSearchTag1())
							&& newSpeaker.getSearchTag2().equals(
									oldSpeaker.getSearchTag2())
							&& newSpeaker.getSearchTag3().equals(
									oldSpeaker.getSearchTag3())
							&& newSpeaker.getSetupComplete().equals(
									oldSpeaker.getSetupComplete());
					if (!similar) {
						updateList.add(newSpeaker);
					}
				}
			}

			// INSERT/ // UPDATE AND DELETE HERE
			personDao.deleteByKeyInTx(Utils.getDifferencesListString(oldPkList,
					newPkList, "Speakers"));
			personDao.insertInTx(insertList);
			personDao.updateInTx(updateList);
			
			long deleted = 0;
			long newSize = personDao.count();
			
			if(oldSize > newSize){
				deleted = oldSize - newSize;
			}
			
			long end = System.currentTimeMillis();
			Log.d(TAG, "InsertSpeaker ElapsedTime = " + (end - start)
					+ " | Entities: " + newSize + " | Inserted: " + insertList.size() + " | Updated: " + updateList.size()
					+ " | Deleted: " + deleted);

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
		
	/**
	 * Tags are keyed by tag_id and compared by name only.
	 */
	private void insertTags(JSONArray tagsJSON) {
		insertJSONArray(tagsJSON, mDaoSession.getTagDao(), new ObjectInsert<Tag>() {
			@Override
			public Tag insert(List<Long> newPkList, JSONObject dataObject) throws JSONException {
				newPkList.add(dataObject.getLong("tag_id"));
				return new Tag(dataObject.getLong("tag_id"), dataObject.getString("tag_name"));
			}
		}, new Comparable<Tag>() {
			@Override
			public boolean equals(Tag newTag, Tag oldTag) {
				return newTag.getName().equals(oldTag.getName());
			}
		});
	}

	/**
	 * Sort is read with getInt, so a non-numeric value throws inside the builder.
	 */
	private void insertLeadQuestions(JSONArray leadQuestionsJSON) {
		insertJSONArray(leadQuestionsJSON, mDaoSession.getLeadQuestionDao(), new ObjectInsert<LeadQuestion>() {
			@Override
			public LeadQuestion insert(List<Long> newPkList, JSONObject dataObject) throws JSONException {
				newPkList.add(dataObject.getLong("lead_question_id"));
				return new LeadQuestion(dataObject.getLong("lead_question_id"),
						dataObject.getString("lead_question_name"), dataObject.getString("lead_question_type"),
						dataObject.getInt("lead_question_sort"));
			}
		}, new Comparable<LeadQuestion>() {
			@Override
			public boolean equals(LeadQuestion newLeadQuestion, LeadQuestion oldLeadQuestion) {
				return newLeadQuestion.getName().equals(oldLeadQuestion.getName()) &&
						newLeadQuestion.getType().equals(oldLeadQuestion.getType()) &&
						newLeadQuestion.getSort().equals(oldLeadQuestion.getSort());
			}
		});
	}

	/**
	 * Options point at their question through lead_question_id. Lead questions are inserted just
	 * before this in insertOfflineData.
	 */
	private void insertLeadQuestionOptions(JSONArray leadQuestionOptionsJSON) {
		long start = System.currentTimeMillis();
		LeadQuestionOptionDao leadQuestionOptionsDao = mDaoSession
				.getLeadQuestionOptionDao();
		long oldSize = leadQuestionOptionsDao.count();
		try {
			List<LeadQuestionOption> oldLeadQuestionOptionList = leadQuestionOptionsDao
					.loadAll();
			List<Long> oldPkList = new ArrayList<Long>();
			List<Long> newPkList = new ArrayList<Long>();

			for (LeadQuestionOption currentOldLQO : oldLeadQuestionOptionList) {
				oldPkList.add(currentOldLQO.getId());
			}

			List<LeadQuestionOption> insertList = new ArrayList<LeadQuestionOption>();
			List<LeadQuestionOption> updateList = new ArrayList<LeadQuestionOption>();
			// similar is reassigned for every stored match, so no value carries over from one
			// entry to the next.
			boolean similar = false;

			for (int IndexForNewLqo = 0; IndexForNewLqo < leadQuestionOptionsJSON
					.length(); IndexForNewLqo++) {
				JSONObject dataObject = leadQuestionOptionsJSON
						.getJSONObject(IndexForNewLqo);
				newPkList.add(dataObject.getLong("lead_question_option_id"));
				LeadQuestionOption newLeadQuestionOption = new LeadQuestionOption(
						dataObject.getLong("lead_question_option_id"),
						dataObject.getString("lead_question_option_name"),
						dataObject.getLong("lead_question_id"));

				LeadQuestionOption oldLeadQuestionOption = leadQuestionOptionsDao
						.load(newLeadQuestionOption.getId());
				if (oldLeadQuestionOption == null) {
					insertList.add(newLeadQuestionOption);
				} else {
					similar = newLeadQuestionOption.getName().equals(
							oldLeadQuestionOption.getName())
							&& newLeadQuestionOption.getQuestionId() == oldLeadQuestionOption
									.getQuestionId();
					if (!similar)
						updateList.add(newLeadQuestionOption);
				}
			}

			// INSERT/ // UPDATE AND DELETE HERE
			leadQuestionOptionsDao.deleteByKeyInTx(Utils.getDifferencesListLong(
					oldPkList, newPkList, "LeadQuestionOptions"));
			leadQuestionOptionsDao.insertInTx(insertList);
			leadQuestionOptionsDao.updateInTx(updateList);
			
			long deleted = 0;
			long newSize = leadQuestionOptionsDao.count();
			
			if(oldSize > newSize){
				deleted = oldSize - newSize;
			}
			
			long end = System.currentTimeMillis();
			Log.d(TAG, "InsertLeadQuestionOptions ElapsedTime = " + (end - start)
					+ " | Entities: " + newSize + " | Inserted: " + insertList.size() + " | Updated: " + updateList.size()
					+ " | Deleted: " + deleted);
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Groups are keyed by group_id and compared by short name and name.
	 */
	private void insertGroups(JSONArray groupsJSON) {
		insertJSONArray(groupsJSON, mDaoSession.getUserGroupDao(), new ObjectInsert<UserGroup>() {
			@Override
			public UserGroup insert(List<Long> newPkList, JSONObject dataObject) throws JSONException {
				newPkList.add(dataObject.getLong("group_id"));
				return new UserGroup(dataObject.getLong("group_id"), dataObject.getString("group_short_name"),
						dataObject.getString("group_name"));
			}
		}, new Comparable<UserGroup>() {
			@Override
			public boolean equals(UserGroup newUserGroup, UserGroup oldUserGroup) {
				return newUserGroup.getShortName().equals(oldUserGroup.getShortName()) && newUserGroup.getName().equals(oldUserGroup.getName());
			}
		});
	}

	/**
	 * Parent links have no server key. Each incoming (group, parent) pair is matched against every
	 * stored row; a match keeps that row's own id, and an unmatched pair is inserted as a new row
	 * without an id.
	 */
	private void insertGroupParents(JSONArray groupParentsJSON) {
		long start = System.currentTimeMillis();
		GroupIsInGroupDao groupParentsDao = mDaoSession.getGroupIsInGroupDao();
		try {
			boolean alreadyExisting = false;
			List<GroupIsInGroup> oldGroupIsInGroupList = groupParentsDao
					.loadAll();
			List<GroupIsInGroup> newGroupIsInGroupList = new ArrayList<GroupIsInGroup>();
			List<Long> oldPkList = new ArrayList<Long>();

			for (GroupIsInGroup currentGIIG : oldGroupIsInGroupList) {
				oldPkList.add(currentGIIG.getId());
			}

			List<Long> retainList = new ArrayList<Long>();
			
			for (int IndexForNewGroupParents = 0; IndexForNewGroupParents < groupParentsJSON
					.length(); IndexForNewGroupParents++) {
				JSONObject dataObject = groupParentsJSON
						.getJSONObject(IndexForNewGroupParents);
				GroupIsInGroup newGigObject = new GroupIsInGroup();
				// Group and parent ids are stored as strings, so the pair match is an exact text
				// comparison.
				newGigObject.setGroupID(dataObject.getString("group_id"));
				newGigObject.setParentID(dataObject.getString("group_parent_id"));
				alreadyExisting = false;
				// The scan is linear per incoming pair, so the cost grows with incoming times
				// stored rows. break stops at the first match, so a pair sent twice finds the same
				// stored row and puts its id into retainList twice.
				for(int OldGigIndex = 0; OldGigIndex < oldGroupIsInGroupList.size(); OldGigIndex++){
					GroupIsInGroup oldGigObject = oldGroupIsInGroupList.get(OldGigIndex);
					if(oldGigObject.getGroupID().equals(newGigObject.getGroupID()) && oldGigObject.getParentID().equals(newGigObject.getParentID())){
						retainList.add(oldGigObject.getId());
						alreadyExisting = true;
						break;
					}
				}
				if(!alreadyExisting){
					newGroupIsInGroupList.add(newGigObject);
				}
			}

			// Here the delete step gets the ids of retained rows together with all old ids, rather
			// than old and new keys as elsewhere. Deletion runs before the insert, so new rows are
			// not part of it.
			groupParentsDao.deleteByKeyInTx(Utils.getDifferencesListLong(retainList, oldPkList,"GroupParents"));
			groupParentsDao.insertInTx(newGroupIsInGroupList);
			
			long end = System.currentTimeMillis();
			Log.d(TAG, "InsertGroupParents ElapsedTime = " + (end - start) + " | Entities: " + groupParentsDao.count());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Custom pages are keyed by page_key, a string, so lookup and the delete step work on keys,
	 * not on page_id.
	 */
	private void insertCustomPages(JSONArray customPagesJSON) {
		long start = System.currentTimeMillis();
		CustomPageDao customPageDao = mDaoSession.getCustomPageDao();
		long oldSize = customPageDao.count();
		try {
			List<CustomPage> oldCustomPagesList = customPageDao.loadAll();
			List<String> oldPkList = new ArrayList<String>();
			List<String> newPkList = new ArrayList<String>();

			for (CustomPage currentCustomPage : oldCustomPagesList) {
				oldPkList.add(currentCustomPage.getPage_key());
			}

			List<CustomPage> insertList = new ArrayList<CustomPage>();
			List<CustomPage> updateList = new ArrayList<CustomPage>();
			boolean similar = false;

			for (int IndexForNewPages = 0; IndexForNewPages < customPagesJSON
					.length(); IndexForNewPages++) {
				JSONObject dataObject = customPagesJSON
						.getJSONObject(IndexForNewPages);
				newPkList.add(dataObject.getString("page_key"));
				// page_id arrives as a string and goes through Long.valueOf. A non-numeric value
				// throws NumberFormatException, which the JSONException catch below does not
				// handle, so it leaves this method and insertOfflineData.
				CustomPage newCustomPage = new CustomPage(Long
						.valueOf(dataObject.getString("page_id")),
						dataObject.getString("page_key"),
						dataObject.getString("page_name"),
						dataObject.getString("elements"));
				CustomPage oldCustomPage = customPageDao.load(newCustomPage
						.getPage_key());
				if (oldCustomPage == null) {
					insertList.add(newCustomPage);
				} else {
					similar = newCustomPage.getPage_id() == oldCustomPage
							.getPage_id()
							&& newCustomPage.getPage_name().equals(
									oldCustomPage.getPage_name())
							&& newCustomPage.getData().equals(
									oldCustomPage.getData());
					if (!similar)
						updateList.add(newCustomPage);
				}
			}

			// INSERT/ // UPDATE AND DELETE HERE
			customPageDao.deleteByKeyInTx(Utils.getDifferencesListString(
					oldPkList, newPkList, "CustomPages"));
			customPageDao.insertInTx(insertList);
			customPageDao.updateInTx(updateList);
			
			long deleted = 0;
			long newSize = customPageDao.count();
			
			if(oldSize > newSize){
				deleted = oldSize - newSize;
			}
			
			long end = System.currentTimeMillis();
			Log.d(TAG, "InsertCustomPages ElapsedTime = " + (end - start)
					+ " | Entities: " + newSize + " | Inserted: " + insertList.size() + " | Updated: " + updateList.size()
					+ " | Deleted: " + deleted);

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Stores four content texts in preferences in this order. If one key is missing, the texts
	 * before it stay stored and the ones after it are skipped; for example, a missing "approval"
	 * still saves imprint, policy and infotext.
	 */
	private void insertContent(JSONObject pagesJSON) {
		try {
			mGlobalPreferences.setImprint(pagesJSON.getString("imprint"));
			mGlobalPreferences.setPolicy(pagesJSON.getString("policy"));
			mGlobalPreferences.setSetupInfotext(pagesJSON.getString("infotext"));
			mGlobalPreferences.setApproval(pagesJSON.getString("approval"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Roles are keyed by role_id and compared by name. They are written before the event-speaker
	 * links that refer to them.
	 */
	private void insertRoles(JSONArray roles) {
		insertJSONArray(roles, mDaoSession.getRoleDao(), new ObjectInsert<Role>() {
			@Override
			public Role insert(List<Long> newPkList, JSONObject dataObject) throws JSONException {
				newPkList.add(dataObject.getLong("role_id"));
				return new Role(dataObject.getLong("role_id"), dataObject.getString("role_name"));
			}
		}, new Comparable<Role>() {
			@Override
			public boolean equals(Role newRole, Role oldRole) {
				return newRole.getName().equals(oldRole.getName());
			}
		});
	}

	/**
	 * Event-speaker links have no server key and use the same retain-or-insert matching as the
	 * group parents, with the role id as an optional third part of the pair.
	 */
	private void insertEventsHaveSpeakers(JSONArray data) {
		long start = System.currentTimeMillis();
		EventsHaveSpeakersDao ehsDao = mDaoSession.getEventsHaveSpeakersDao();
		try {
			List<EventsHaveSpeakers> oldEventsHaveSpeakersList = ehsDao.loadAll();
			List<EventsHaveSpeakers> newEventsHaveSpeakersList = new ArrayList<EventsHaveSpeakers>();
			List<Long> oldPkList = new ArrayList<Long>();
			
			for (EventsHaveSpeakers currentOldEHS : oldEventsHaveSpeakersList) {
				oldPkList.add(currentOldEHS.getId());
			}

			List<Long> retainList = new ArrayList<Long>();
			
			boolean similar = false;
			boolean alreadyExisting = false;
			
			for(int IndexForNewEhs = 0; IndexForNewEhs < data.length(); IndexForNewEhs++){
				JSONObject dataObject = data.getJSONObject(IndexForNewEhs);
				
				EventsHaveSpeakers newEhsObject = new EventsHaveSpeakers();
				newEhsObject.setEvent_id(dataObject.getLong("event_id"));
				newEhsObject.setSpeaker_id(dataObject.getString("speaker_id"));
				// A null or missing role_id leaves the role unset, so the link is stored without a
				// role.
				if (!dataObject.isNull("role_id")) {
					newEhsObject.setRole_id(dataObject.getLong("role_id"));
				}
				alreadyExisting = false;
				for(int OldEhsIndex = 0; OldEhsIndex < oldEventsHaveSpeakersList.size(); OldEhsIndex++){
					EventsHaveSpeakers oldEhsObject = oldEventsHaveSpeakersList.get(OldEhsIndex);
					// The role rule: when both roles are set they must be equal; when exactly one
					// is set the rows differ; when neither is set only event and speaker decide.
					// So (event 3, speaker "a", no role) does not match a stored (3, "a", role 2).
					similar = oldEhsObject.getEvent_id() == newEhsObject.getEvent_id() && oldEhsObject.getSpeaker_id().equals(newEhsObject.getSpeaker_id());
					if(oldEhsObject.getRole_id() != null && newEhsObject.getRole_id() != null){
						similar = similar && oldEhsObject.getRole_id().equals(newEhsObject.getRole_id());
					}else if(oldEhsObject.getRole_id() != null || newEhsObject.getRole_id() != null){
						similar = false;
					}
					if(similar){
						retainList.add(oldEhsObject.getId());
						alreadyExisting = true;
						break;
					}
				}
				if(!alreadyExisting){
					newEventsHaveSpeakersList.add(newEhsObject);
				}
			}

			// Matched old ids are passed together with all old ids, as in insertGroupParents. New
			// links are inserted after the delete.
			ehsDao.deleteByKeyInTx(Utils.getDifferencesListLong(retainList, oldPkList, "EventsHaveSpeakers"));
			ehsDao.insertInTx(newEventsHaveSpeakersList);
		
			long end = System.currentTimeMillis();
			Log.d(TAG, "InsertEventsHaveSpeakers ElapsedTime = " + (end - start) + " | Entities: " + ehsDao.count());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Nominee categories are keyed by category_id and written before the nominees that refer to
	 * them.
	 */
	private void insertNomineeCategories(JSONArray nomineeCategoriesJSON) {
		insertJSONArray(nomineeCategoriesJSON, mDaoSession.getNomineeCategoryDao(), new ObjectInsert<NomineeCategory>() {
			@Override
			public NomineeCategory insert(List<Long> newPkList, JSONObject dataObject) throws JSONException {
				newPkList.add(dataObject.getLong("category_id"));
				return new NomineeCategory(dataObject.getLong("category_id"),
						dataObject.getString("category_name"));
			}
		}, new Comparable<NomineeCategory>() {
			@Override
			public boolean equals(NomineeCategory newCategorie, NomineeCategory oldCategorie) {
				return newCategorie.getName().equals(oldCategorie.getName());
			}
		});
	}

	/**
	 * Nominees point at their category through category_id. The picture field is stored and
	 * compared through the Url accessors.
	 */
	private void insertNominees(JSONArray nomineesJSON) {
		insertJSONArray(nomineesJSON, mDaoSession.getNomineeDao(), new ObjectInsert<Nominee>() {
			@Override
			public Nominee insert(List<Long> newPkList, JSONObject dataObject) throws JSONException {
				newPkList.add(dataObject.getLong("nominee_id"));
				return new Nominee(dataObject.getLong("nominee_id"), dataObject.getString("nominee_name"),
						dataObject.getString("nominee_desc"), dataObject.getString("nominee_pic"),
						dataObject.getLong("category_id"));
			}
		}, new Comparable<Nominee>() {
			@Override
			public boolean equals(Nominee newNominee, Nominee oldNominee) {
				return newNominee.getName().equals(oldNominee.getName()) && newNominee.getDescription().equals(oldNominee.getDescription())
						&& newNominee.getUrl().equals(oldNominee.getUrl()) && newNominee.getCategoryID() == oldNominee.getCategoryID();
			}
		});
	}

	/**
	 * Exhibitors start with favorite set to false. On a change, the stored favorite flag is copied
	 * into the new entity so an update keeps the user's choice.
	 */
	private void insertExhibitors(JSONArray exhibitorsJSON) {
		insertJSONArray(exhibitorsJSON, mDaoSession.getExhibitorDao(), new ObjectInsert<Exhibitor>() {
			@Override
			public Exhibitor insert(List<Long> newPkList, JSONObject dataObject) throws JSONException {
				newPkList.add(dataObject.getLong("exhibitor_id"));
				return new Exhibitor(dataObject.getLong("exhibitor_id"),
						dataObject.getString("exhibitor_title"),	dataObject.getString("exhibitor_description"), dataObject.getString("exhibitor_link"),
						dataObject.getString("exhibitor_pic"), false);
			}
		}, new Updater<Exhibitor>() {
			@Override
			public void update(Exhibitor newExhibitor, Exhibitor oldExhibitor, List<Exhibitor> updateList) {
				if(!(newExhibitor.getName().equals(oldExhibitor.getName()) && newExhibitor.getDescription().equals(oldExhibitor.getDescription()) &&
						newExhibitor.getWeblink().equals(oldExhibitor.getWeblink()) && newExhibitor.getPicturelink().equals(oldExhibitor.getPicturelink()))){
					newExhibitor.setFavorite(oldExhibitor.getFavorite());
					updateList.add(newExhibitor);
				}
			}
		});
	}

	/**
	 * Sponsors are written before sponsor categories, so a sponsor's category id may name a
	 * category that is inserted only in the next step.
	 */
	private void insertSponsors(JSONArray sponsorsJSON) {
		insertJSONArray(sponsorsJSON, mDaoSession.getSponsorDao(), new ObjectInsert<Sponsor>() {
			@Override
			public Sponsor insert(List<Long> newPkList, JSONObject dataObject) throws JSONException {
				newPkList.add(dataObject.getLong("sponsor_id"));
				
				long sponsorCategoryID;
				// A category_id read as the text "null" maps to -1. Any other text is parsed, so
				// "12" becomes 12, and a non-numeric value throws NumberFormatException, which is
				// not a JSONException.
				if (!dataObject.getString("category_id").equals("null")) {
					sponsorCategoryID = Long.parseLong(dataObject.getString("category_id"));
				} else {
					sponsorCategoryID = -1;
				}

				return new Sponsor(dataObject.getLong("sponsor_id"), dataObject.getString("sponsor_title"),
						dataObject.getString("sponsor_link"), dataObject.getLong("sponsor_sort"),
						dataObject.getString("sponsor_pic"), sponsorCategoryID);
			}
		}, new Comparable<Sponsor>() {
			@Override
			public boolean equals(Sponsor newSponsor, Sponsor oldSponsor) {
				return newSponsor.getTitle().equals(oldSponsor.getTitle()) && newSponsor.getLink().equals(oldSponsor.getLink()) && newSponsor.getSort() == oldSponsor.getSort()
						&& newSponsor.getPic().equals(oldSponsor.getPic()) && newSponsor.getSponsorCategoryID().equals(oldSponsor.getSponsorCategoryID());
			}
		});
	}

	/**
	 * Category position is read with getLong and compared together with the name.
	 */
	private void insertSponsorCategories(JSONArray sponsorCategoriesJSON) {
		insertJSONArray(sponsorCategoriesJSON, mDaoSession.getSponsorCategoryDao(), new ObjectInsert<SponsorCategory>() {
			@Override
			public SponsorCategory insert(List<Long> newPkList, JSONObject dataObject) throws JSONException {
				newPkList.add(dataObject.getLong("category_id"));
				return new SponsorCategory(dataObject.getLong("category_id"),
						dataObject.getString("category_name"), dataObject.getLong("category_position"));
			}
		}, new Comparable<SponsorCategory>() {
			@Override
			public boolean equals(SponsorCategory newSponsorCategory, SponsorCategory oldSponsorCategory) {
				return newSponsorCategory.getCategoryName().equals(oldSponsorCategory.getCategoryName()) &&
						newSponsorCategory.getCategoryPosition() == oldSponsorCategory.getCategoryPosition();
			}
		});
	}

	/**
	 * Photos are keyed by photo_id and compared by name, image URL and thumbnail.
	 */
	private void insertPhotos(JSONArray photosJSON) {
		insertJSONArray(photosJSON, mDaoSession.getPhotoDao(), new ObjectInsert<Photo>() {
			@Override
			public Photo insert(List<Long> newPkList, JSONObject dataObject) throws JSONException {
				newPkList.add(dataObject.getLong("photo_id"));
				return new Photo(dataObject.getLong("photo_id"), dataObject.getString("photo_name"),
						dataObject.getString("photo_pic"), dataObject.getString("photo_thumb"));
			}
		}, new Comparable<Photo>() {
			@Override
			public boolean equals(Photo newPhoto, Photo oldPhoto) {
				return newPhoto.getName().equals(oldPhoto.getName()) && newPhoto.getUrl().equals(oldPhoto.getUrl())
						&& newPhoto.getThumbnail().equals(oldPhoto.getThumbnail());
			}
		});
	}
	
	/**
	 * News keeps a per-item read flag. Like events and exhibitors, the flag comes from the stored
	 * row on update, while new items start unread.
	 */
	private void insertNews(JSONArray newsJSON) {
		long start = System.currentTimeMillis();
		NewsDao newsDao = mDaoSession.getNewsDao();
		long oldSize = newsDao.count();
		try {
			List<News> oldNewsList = newsDao.loadAll();
			List<Long> oldPkList = new ArrayList<Long>();
			List<Long> newPkList = new ArrayList<Long>();

			for (News currentOldNews : oldNewsList) {
				oldPkList.add(currentOldNews.getId());
			}

			List<News> insertList = new ArrayList<News>();
			List<News> updateList = new ArrayList<News>();
			boolean similar = false;

			for (int IndexForNewNews = 0; IndexForNewNews < newsJSON.length(); IndexForNewNews++) {
				JSONObject dataObject = newsJSON.getJSONObject(IndexForNewNews);
				newPkList.add(dataObject.getLong("news_id"));
				News newNews = new News(dataObject.getLong("news_id"),
						dataObject.getString("news_title"),
						dataObject.getString("news_teaser"),
						dataObject.getString("news_text"),
						dataObject.getString("news_timestamp"),
						false);

				News oldNews = newsDao.load(newNews.getId());
				if (oldNews == null) {
					insertList.add(newNews);
				} else {
					similar = newNews
							.getTitle().equals(oldNews.getTitle())
							&& newNews.getTeaser().equals(oldNews.getTeaser())
							&& newNews.getText().equals(oldNews.getText())
							&& newNews.getTimestamp().equals(oldNews.getTimestamp());
					if (!similar) {
						// Only changed items are rewritten, and each keeps its stored read state,
						// so an edited item does not reappear as unread.
						newNews.setIsRead(oldNews.getIsRead());
						updateList.add(newNews);
					}
				}
			}
			
			// on the first load, all news count as already read
			if(oldNewsList.size() == 0){
				for(int IndexForInsertedNews = 0; IndexForInsertedNews < insertList.size(); IndexForInsertedNews++){
					insertList.get(IndexForInsertedNews).setIsRead(true);
				}
			}

			// INSERT/ // UPDATE AND DELETE HERE
			newsDao.deleteByKeyInTx(Utils.getDifferencesListLong(oldPkList,
					newPkList, "News"));
			newsDao.insertInTx(insertList);
			newsDao.updateInTx(updateList);
			
			long deleted = 0;
			long newSize = newsDao.count();
			
			if(oldSize > newSize){
				deleted = oldSize - newSize;
			}
			
			long end = System.currentTimeMillis();
			Log.d(TAG,
					"InsertNews ElapsedTime = " + (end - start)
							+ " | Entities: " + newSize + " | Inserted: "
							+ insertList.size() + " | Updated: "
							+ updateList.size() + " | Deleted: " + deleted);
			
			// Runs after the news rows are written so the counter reflects the new read flags; it
			// is skipped when a JSONException stops the method earlier.
			MainMenuFragment.updateMenuCounter();

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Documents carry the event name and id as copied text and number. event_id is read as a
	 * string and converted with Long.valueOf, which throws on a non-numeric value.
	 */
	private void insertDocuments(JSONArray documentsJSON) {
		insertJSONArray(documentsJSON, mDaoSession.getDocumentDao(), new ObjectInsert<Document>() {
			@Override
			public Document insert(List<Long> newPkList, JSONObject dataObject) throws JSONException {
				newPkList.add(dataObject.getLong("document_id"));
				return new Document(dataObject.getLong("document_id"), dataObject.getString("document_name"),
						dataObject.getString("document_file"), dataObject.getString("event_name"), Long.valueOf(dataObject.getString("event_id")));
			}
			
		}, new Comparable<Document>() {
			@Override
			public boolean equals(Document newDocument, Document oldDocument) {
				return newDocument.getDocument_name().equals(oldDocument.getDocument_name()) && newDocument.getDocument_file().equals(oldDocument.getDocument_file())
						&& newDocument.getEvent_name().equals(oldDocument.getEvent_name()) && newDocument.getEventId().equals(oldDocument.getEventId());
			}
		});
	}
	
	/**
	 * Hints are built through setters rather than a full constructor. The comparator also checks
	 * the id, which matches whenever the stored row was found by the same key.
	 */
	private void insertContextHints(JSONArray hintsJSONArray) {
		insertJSONArray(hintsJSONArray, mDaoSession.getContextHintDao(), new ObjectInsert<ContextHint>() {
			@Override
			public ContextHint insert(List<Long> newPkList, JSONObject dataObject) throws JSONException {
				newPkList.add(dataObject.getLong("hint_id"));

				ContextHint newHint = new ContextHint(dataObject.getLong(
						"hint_id"));
				newHint.setStart(dataObject.getString("hint_start"));
				newHint.setEnd(dataObject.getString("hint_end"));
				// Cooldown is read with getInt and region_id with getLong, so both must be numeric
				// or the builder throws.
				newHint.setCooldown(dataObject.getInt("hint_cooldown"));
				newHint.setTarget(dataObject.getString("hint_target"));
				newHint.setRegionID(dataObject.getLong("region_id"));
				newHint.setTeaser(dataObject.getString("hint_teaser"));
				return newHint;
			}
		}, new Comparable<ContextHint>() {
			@Override
			public boolean equals(ContextHint obj1, ContextHint obj2) {
				return obj1.getId() == obj2.getId()
						&& obj1.getCooldown().equals(obj2.getCooldown())
						&& obj1.getEnd().equals(obj2.getEnd())
						&& obj1.getRegionID() == obj2.getRegionID()
						&& obj1.getStart().equals(obj2.getStart())
						&& obj1.getTarget().equals(obj2.getTarget())
						&& obj1.getTeaser().equals(obj2.getTeaser());
			}
		});
	}


	/**
	 * Beacon regions are keyed by region_id, which the context hints inserted just before refer
	 * to.
	 */
	private void insertBeaconRegions(JSONArray regionJSONArray) {
		insertJSONArray(regionJSONArray, mDaoSession.getBeaconRegionDao(), new ObjectInsert<BeaconRegion>() {
			@Override
			public BeaconRegion insert(List<Long> newPkList, JSONObject dataObject) throws JSONException {
				newPkList.add(dataObject.getLong("region_id"));

				BeaconRegion newRegion = new BeaconRegion(dataObject.getLong("region_id"));
				newRegion.setName(dataObject.getString("region_name"));
				// The UUID is upper-cased before storage and comparison, so a server change that
				// only alters letter case is not treated as a change.
				newRegion.setUuid(dataObject.getString("region_uuid").toUpperCase());
				newRegion.setMajor(dataObject.getInt("region_major"));
				newRegion.setMinor(dataObject.getInt("region_minor"));
				// Only the exact text "yes" makes a region trackable; any other value, including
				// "Yes", stores false.
				newRegion.setTrackable(dataObject.getString("region_trackable").equals("yes"));
				return newRegion;
			}
		}, new Comparable<BeaconRegion>() {
			@Override
			public boolean equals(BeaconRegion obj1, BeaconRegion obj2) {
				return obj1.getId() == obj2.getId()
						&& obj1.getMajor().equals(obj2.getMajor())
						&& obj1.getMinor().equals(obj2.getMinor())
						&& obj1.getName().equals(obj2.getName())
						&& obj1.getUuid().equals(obj2.getUuid())
						&& obj1.getTrackable().equals(obj2.getTrackable());
			}
		});
	}

	/**
	 * Products take their detail page id and region id through getLongValue from
	 * DatabaseController, while sort is read with getInt.
	 */
	private void insertProducts(JSONArray productJSONArray) {
		insertJSONArray(productJSONArray, mDaoSession.getProductDao(), new ObjectInsert<Product>() {
			@Override
			public Product insert(List<Long> newPkList, JSONObject dataObject) throws JSONException {
				newPkList.add(dataObject.getLong("product_id"));
				Product product = new Product(dataObject.getLong("product_id"));
				product.setName(dataObject.getString("product_name"));
				product.setTeaser(dataObject.getString("product_teaser"));
				product.setThumbnail(dataObject.getString("product_thumbnail"));
				product.setSort(dataObject.getInt("product_sort"));
				product.setDetailPageId(getLongValue(dataObject, "product_detail_page_id"));
				product.setProductRegionID(getLongValue(dataObject, "region_id"));
				return product;
			}
		}, new Comparable<Product>() {
			@Override
			public boolean equals(Product obj1, Product obj2) {
				return obj1.getId() == obj2.getId()
						&& obj1.getName().equals(obj2.getName())
						&& obj1.getTeaser().equals(obj2.getTeaser())
						&& obj1.getThumbnail().equals(obj2.getThumbnail())
						&& obj1.getSort() == obj2.getSort()
						&& obj1.getDetailPageId() == obj2.getDetailPageId()
						&& obj1.getProductRegionID() == obj2.getProductRegionID();
			}
		});
	}

	/**
	 * Points of interest sit in the "data" array of the pois object, keyed by poi_id; coordinates
	 * and index stay strings.
	 */
	private void insertPOI(JSONObject poiJSONObject) {
		long start = System.currentTimeMillis();
		PointsOfInterestDao poiDao = mDaoSession
				.getPointsOfInterestDao();
		long oldSize = poiDao.count();
		try {
			List<PointsOfInterest> oldPoiList = poiDao.loadAll();
			List<Long> oldPkList = new ArrayList<Long>();
			List<Long> newPkList = new ArrayList<Long>();

			// The count taken before loadAll bounds the loop, so both values must describe the
			// same table contents.
			for (int index = 0; index < oldSize; index++) {
				oldPkList.add(oldPoiList.get(index).getPoiId());
			}
			List<PointsOfInterest> insertList = new ArrayList<PointsOfInterest>();
			List<PointsOfInterest> updateList = new ArrayList<PointsOfInterest>();
			boolean similar = false;
			// getJSONArray("data") is looked up again on every pass; a missing "data" key throws
			// on the first pass, before any write.
			for (int index = 0; index < poiJSONObject.getJSONArray("data")
					.length(); index++) {
				JSONObject dataObject = poiJSONObject.getJSONArray("data")
						.getJSONObject(index);
				newPkList.add(dataObject.getLong("poi_id"));
				// Coordinates are passed y first and then x, in the order the entity constructor
				// expects here; the comparison below checks each by name.
				PointsOfInterest newPOI = new PointsOfInterest(Long
						.valueOf(dataObject.getLong("poi_id")),
						dataObject.getString("poi_index"),
						dataObject.getString("poi_name"),
						dataObject.getString("poi_link"),
						dataObject.getString("poi_y"),
						dataObject.getString("poi_x"));
				PointsOfInterest oldPOI = poiDao.load(newPOI.getPoiId());
				if (oldPOI == null) {
					insertList.add(newPOI);
				} else {
					similar = newPOI.getPoiIndex().equals(
							oldPOI.getPoiIndex())
							&& newPOI.getPoiName().equals(
									oldPOI.getPoiName())
							&& newPOI.getPoiLink().equals(
									oldPOI.getPoiLink())
							&& newPOI.getPoiX().equals(oldPOI.getPoiX())
							&& newPOI.getPoiY().equals(oldPOI.getPoiY());
					if (!similar)
						updateList.add(newPOI);
				}
			}
			// INSERT/ // UPDATE AND DELETE HERE
			poiDao.deleteByKeyInTx(Utils
					.getDifferencesListLong(oldPkList, newPkList,
							"POI"));
			poiDao.insertInTx(insertList);
			poiDao.updateInTx(updateList);
			
			long deleted = 0;
			long newSize = poiDao.count();
			
			if(oldSize > newSize){
				deleted = oldSize - newSize;
			}
			
			long end = System.currentTimeMillis();
			Log.d(TAG, "InsertPOI ElapsedTime = " + (end - start)
					+ " | Entities: " + newSize + " | Inserted: "
					+ insertList.size() + " | Updated: " + updateList.size()
					+ " | Deleted: " + deleted);
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Stores the pois image string as a single row with the fixed id 0. The old key list covers
	 * every stored image row, while the new list holds only 0.
	 */
	private void insertPOIImage(JSONObject poi) {
		long start = System.currentTimeMillis();
		ImagePOIDao imgPOIDao = mDaoSession
				.getImagePOIDao();
		long oldSize = imgPOIDao.count();
		try {
			long poiImageID = 0;
			List<ImagePOI> oldPoiList = imgPOIDao.loadAll();
			List<Long> oldPkList = new ArrayList<Long>();
			List<Long> newPkList = new ArrayList<Long>();

			for (int index = 0; index < oldSize; index++) {
				oldPkList.add(oldPoiList.get(index).getId());
			}
			
			List<ImagePOI> insertList = new ArrayList<ImagePOI>();
			List<ImagePOI> updateList = new ArrayList<ImagePOI>();
			boolean similar = false;
			
			String data = poi.getString("image");
			// Key 0 is the only new key, so in the delete step every other stored image row is
			// compared against just this one id.
			newPkList.add(poiImageID);
				ImagePOI newPOI = new ImagePOI(poiImageID, data);
				ImagePOI oldPOI = imgPOIDao.load(newPOI.getId());
				if (oldPOI == null) {
					insertList.add(newPOI);
				} else {
					// The row was loaded by the same key it was built with, and the ids are
					// compared. When they are equal the row is queued for update with the current
					// image text, without comparing the text.
					similar = (newPOI.getId() == oldPOI.getId()) ? true : false;
					if (similar){
						updateList.add(newPOI);
					}
				}

			// INSERT/ // UPDATE AND DELETE HERE
			imgPOIDao.deleteByKeyInTx(Utils
					.getDifferencesListLong(oldPkList, newPkList,
							"POI"));
			imgPOIDao.insertInTx(insertList);
			imgPOIDao.updateInTx(updateList);
			
			long deleted = 0;
			long newSize = imgPOIDao.count();
			
			if(oldSize > newSize){
				deleted = oldSize - newSize;
			}
			
			long end = System.currentTimeMillis();
			Log.d(TAG, "InsertPOIImage ElapsedTime = " + (end - start)
					+ " | Entities: " + newSize + " | Inserted: "
					+ insertList.size() + " | Updated: " + updateList.size()
					+ " | Deleted: " + deleted);
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Survey questions and answers sit under one survey row. The stored survey is reused when one
	 * exists, so its sent state survives the sync; otherwise a new survey with id 1 and sent set
	 * to false is created.
	 */
	private void insertSurveyData(JSONArray questionsJSON) {
		long start = System.currentTimeMillis();
		QuestionDao qDao = mDaoSession.getQuestionDao();
		long oldSizeQ = qDao.count();
		AnswerDao aDao = mDaoSession.getAnswerDao();
		long oldSizeA = aDao.count();
		SurveyDao surveyDAO = mDaoSession.getSurveyDao();
		Survey survey;
		if (surveyDAO.loadAll().size() > 0) {
			// Only the first loaded survey is used, and loadAll runs twice here, once for the size
			// and once for the row.
			survey = surveyDAO.loadAll().get(0);
		} else {
			survey = new Survey();
			survey.setId(1L);
			survey.setSent(false);
		}
		try {
			// INSERT/ UPDATE QUESTION OBJECTS
			List<Question> oldQuestionList = qDao.queryBuilder().list();
			List<Long> oldQPkList = new ArrayList<Long>();
			List<Long> newQPkList = new ArrayList<Long>();

			for (Question currentOldQuestion : oldQuestionList) {
				oldQPkList.add(currentOldQuestion.getId());
			}

			List<Question> insertQList = new ArrayList<Question>();
			List<Question> updateQList = new ArrayList<Question>();

			// INSERT/ UPDATE ANSWER OBJECTS
			List<Answer> oldAnswersList = aDao.queryBuilder().list();
			List<Long> oldAPkList = new ArrayList<Long>();
			List<Long> newAPkList = new ArrayList<Long>();

			for (Answer currentOldAnswer : oldAnswersList) {
				oldAPkList.add(currentOldAnswer.getId());
			}

			List<Answer> insertAList = new ArrayList<Answer>();
			List<Answer> updateAList = new ArrayList<Answer>();

			for (int IndexForNewQuestions = 0; IndexForNewQuestions < questionsJSON
					.length(); IndexForNewQuestions++) {
				JSONObject dataObjectQ = questionsJSON
						.getJSONObject(IndexForNewQuestions);
				long questionId = dataObjectQ.getLong("question_id");
				String questionType = dataObjectQ.getString("question_type");
				newQPkList.add(questionId);
				// Position is the index in the questions array and every question points at the
				// survey's id. For example, [q5, q9] gives q5 position 0 and q9 position 1, and
				// swapping them updates both.
				Question newQuestion = new Question(questionId,
						dataObjectQ.getString("question_name"), questionType,
						IndexForNewQuestions, survey.getId());
				Question oldQuestion = qDao.load(newQuestion.getId());
				if (oldQuestion == null) {
					insertQList.add(newQuestion);
				} else {
					boolean similarQ = newQuestion.getName().equals(
							oldQuestion.getName())
							&& newQuestion.getType().equals(
									oldQuestion.getType())
							&& newQuestion.getPosition().equals(
									oldQuestion.getPosition())
							&& newQuestion.getSurveyId() == oldQuestion.getSurveyId();
					if (!similarQ)
						updateQList.add(newQuestion);
				}
				// Questions of type "text" are not expected to carry an answers array and add no
				// answer keys. Every other type must include answers, or getJSONArray throws and
				// the whole method stops.
				if (!questionType.equals("text")) {
					JSONArray answersJSON = dataObjectQ
							.getJSONArray("answers");
					for (int IndexForAnswers = 0; IndexForAnswers < answersJSON
							.length(); IndexForAnswers++) {
						JSONObject dataObjectA = answersJSON
								.getJSONObject(IndexForAnswers);
						long answerId = dataObjectA.getLong("answer_id");
						newAPkList.add(answerId);
						boolean answerFlag = false;
						// answer_required is optional: a missing key or any value other than "yes"
						// makes the answer not required.
						if (dataObjectA.has("answer_required")) {
							answerFlag = dataObjectA.getString(
									"answer_required").equals("yes");
						}
						// Each answer records the id of its question, which is read before the
						// answer loop.
						Answer newAnswer = new Answer(answerId,
								dataObjectA.getString("answer_name"),
								answerFlag, questionId);
						Answer oldAnswer = aDao.load(newAnswer.getId());
						if (oldAnswer == null) {
							insertAList.add(newAnswer);
						} else {
							boolean similarA = newAnswer.getName().equals(
									oldAnswer.getName())
									&& newAnswer.getRequired() == oldAnswer.getRequired()
									&& newAnswer.getQuestionId() == oldAnswer.getQuestionId();
							if (!similarA)
								updateAList.add(newAnswer);
						}
					}
				}
			}
			// Questions are deleted, inserted and updated before the answers, and each table logs
			// its own counts using the net-shrink rule.
			qDao.deleteByKeyInTx(Utils.getDifferencesListLong(oldQPkList,
					newQPkList, "SurveyQuestions"));
			qDao.insertInTx(insertQList);
			qDao.updateInTx(updateQList);
			
			long deletedQ = 0;
			long newSizeQ = qDao.count();
			
			if(oldSizeQ > newSizeQ){
				deletedQ = oldSizeQ - newSizeQ;
			}
			
			long end = System.currentTimeMillis();
			Log.d(TAG, "InsertSurveyQuestions ElapsedTime = " + (end - start)
					+ " | Entities: " + newSizeQ + " | Inserted: " + insertQList.size()+ " | Updated: " + updateQList.size()
					+ " | Deleted: " + deletedQ);
			
			aDao.deleteByKeyInTx(Utils.getDifferencesListLong(oldAPkList,
					newAPkList, "SurveyAnswers"));
			aDao.insertInTx(insertAList);
			aDao.updateInTx(updateAList);
			
			long deletedA = 0;
			long newSizeA = aDao.count();
			
			if(oldSizeA > newSizeA){
				deletedA = oldSizeA - newSizeA;
			}
			
			end = System.currentTimeMillis();
			Log.d(TAG, "InsertSurveyAnswers ElapsedTime = " + (end - start)
					+ " | Entities: " + newSizeA + " | Inserted: " + insertAList.size()+ " | Updated: " + updateAList.size()
					+ " | Deleted: " + deletedA);
			 // The survey row is saved last and only if no JSONException occurred, so a new survey
			 // is created only after its questions and answers have been written.
			 surveyDAO.insertOrReplace(survey);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Mirrors the survey flow for the quiz: one quiz row that is reused or created with id 1 and
	 * sent set to false, then questions and their nested answers are synchronized against their
	 * stored keys.
	 */
	private void insertQuizData(JSONArray questionsJSON) {
		long start = System.currentTimeMillis();
		QuizAnswerDao qaDao = mDaoSession
				.getQuizAnswerDao();
		long oldQASize = qaDao.count();
		QuizQuestionDao qqDao = mDaoSession
				.getQuizQuestionDao();
		long oldQQSize = qqDao.count();
		QuizDao quizDAO = mDaoSession.getQuizDao();
		Quiz quiz;
		if (quizDAO.loadAll().size() > 0) {
			quiz = quizDAO.loadAll().get(0);
		} else {
			quiz = new Quiz();
			quiz.setId(1L);
			quiz.setSent(false);
			
		}
		try {
			// INSERT/ UPDATE QUESTION OBJECTS
			List<QuizQuestion> oldQuizQuestionList = qqDao.loadAll();
			List<Long> oldQQPkList = new ArrayList<Long>();
			List<Long> newQQPkList = new ArrayList<Long>();

			for (QuizQuestion currentOldQuizQuestion : oldQuizQuestionList) {
				oldQQPkList.add(currentOldQuizQuestion.getId());
			}

			List<QuizQuestion> insertQQList = new ArrayList<QuizQuestion>();
			List<QuizQuestion> updateQQList = new ArrayList<QuizQuestion>();

			// INSERT/ UPDATE ANSWER OBJECTS
			List<QuizAnswer> oldQuizAnswersList = qaDao.loadAll();
			List<Long> oldQAPkList = new ArrayList<Long>();
			List<Long> newQAPkList = new ArrayList<Long>();

			for (QuizAnswer currentOldQuizAnswer : oldQuizAnswersList) {
				oldQAPkList.add(currentOldQuizAnswer.getId());
			}

			List<QuizAnswer> insertQAList = new ArrayList<QuizAnswer>();
			List<QuizAnswer> updateQAList = new ArrayList<QuizAnswer>();

			for (int IndexForQuestions = 0; IndexForQuestions < questionsJSON
					.length(); IndexForQuestions++) {
				JSONObject dataObjectQQ = questionsJSON
						.getJSONObject(IndexForQuestions);
				long questionId = dataObjectQQ.getLong("question_id");

				newQQPkList.add(questionId);
				// Every quiz question points at the one quiz. Its correct and wrong feedback texts
				// are stored and compared along with the name.
				QuizQuestion newQuestion = new QuizQuestion(
						questionId,
						dataObjectQQ.getString("question_name"),
						dataObjectQQ.getString("question_correct_message"),
						dataObjectQQ.getString("question_wrong_message"),
						quiz.getId());

				QuizQuestion oldQuestion = qqDao.load(newQuestion.getId());
				if (oldQuestion == null) {
					insertQQList.add(newQuestion);
				} else {
					boolean similarQQ = newQuestion.getName().equals(
							oldQuestion.getName())
							&& newQuestion.getCorrectMessage().equals(
									oldQuestion.getCorrectMessage())
							&& newQuestion.getWrongMessage().equals(
									oldQuestion.getWrongMessage())
							&& newQuestion.getQuizId() == oldQuestion.getQuizId();
					if (!similarQQ)
						updateQQList.add(newQuestion);
				}
				// Unlike the survey, every quiz question must have an answers array; it is read
				// again from the same array element that was parsed above.
				JSONArray answersJSON = questionsJSON
						.getJSONObject(IndexForQuestions).getJSONArray(
								"answers");
				for (int IndexForAnswers = 0; IndexForAnswers < answersJSON
						.length(); IndexForAnswers++) {
					JSONObject dataObjectA = answersJSON
							.getJSONObject(IndexForAnswers);
					long answersID = dataObjectA.getLong("answer_id");

					newQAPkList.add(answersID);
					// answer_correct is kept as a string, so any change in its text, not just its
					// meaning, queues an update.
					QuizAnswer newAnswer = new QuizAnswer(
							answersID,
							dataObjectA.getString("answer_name"),
							dataObjectA.getString("answer_correct"),
							questionId);
					QuizAnswer oldAnswer = qaDao.load(newAnswer.getId());
					if (oldAnswer == null) {
						insertQAList.add(newAnswer);
					} else {
						boolean similarQA = newAnswer.getName().equals(
								oldAnswer.getName())
								&& newAnswer.getCorrect().equals(
										oldAnswer.getCorrect())
								&& newAnswer.getQuestionId() == oldAnswer.getQuestionId();
						if (!similarQA)
							updateQAList.add(newAnswer);
					}

				}
			}
			qqDao.deleteByKeyInTx(Utils.getDifferencesListLong(oldQQPkList,
					newQQPkList, "QuizQuestions"));
			qqDao.insertInTx(insertQQList);
			qqDao.updateInTx(updateQQList);
			
			long deletedQQ = 0;
			long newSizeQQ = qqDao.count();
			
			if(oldQQSize > newSizeQQ){
				deletedQQ = oldQQSize - newSizeQQ;
			}
			
			long end = System.currentTimeMillis();
			Log.d(TAG, "InsertQuizQuestions ElapsedTime = " + (end - start)
					+ " | Entities: " + newSizeQQ + " | Inserted: " + insertQQList.size()+ " | Updated: " + updateQQList.size()
					+ " | Deleted: " + deletedQQ);
			
			qaDao.deleteByKeyInTx(Utils.getDifferencesListLong(oldQAPkList,
					newQAPkList, "QuizAnswers"));
			qaDao.insertInTx(insertQAList);
			qaDao.updateInTx(updateQAList);
			
			long deletedQA = 0;
			long newSizeQA = qaDao.count();
			
			if(oldQASize > newSizeQA){
				deletedQA = oldQASize - newSizeQA;
			}
			
			end = System.currentTimeMillis();
			Log.d(TAG, "InsertQuizAnswers ElapsedTime = " + (end - start)
					+ " | Entities: " + newSizeQA + " | Inserted: " + insertQAList.size()+ " | Updated: " + updateQAList.size()
					+ " | Deleted: " + deletedQA);
			// The quiz row is written only after both tables succeed, which keeps its sent flag
			// when it already existed.
			quizDAO.insertOrReplace(quiz);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
