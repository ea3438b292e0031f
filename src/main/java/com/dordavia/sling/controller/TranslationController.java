/*
 * Looks up an English word in three steps: checks it against the local words table, requests a
 * translation into the user's chosen language, then fetches an external dictionary page and trims
 * it down. lookupWord validates the word, registers on channel 11 and sends the translation
 * request. Events 50 or 51 then store the translated text and start a WikiFetchTask. The task
 * loads the page through the HtmlEditor singleton, strips sections with formatWikiPage, stores the
 * result and reports 52 or 53, and both of these end in service call 54 with the dictionary. One
 * APIDictionary instance carries the whole sequence, so each new lookup overwrites the previous
 * word's fields.
 */
package com.dordavia.sling.controller;

import android.database.Cursor;
import android.os.AsyncTask;
import android.util.Log;

import com.framework.core.events.EventManager;
import com.framework.core.events.EventListener;
import com.framework.core.logging.AppLogger;
import com.dordavia.sling.UtterApp;
import com.dordavia.sling.communication.CommunicationController;
import com.dordavia.sling.communication.ServerEndpoints.ExternalUrls;
import com.dordavia.sling.database2.MasterDatabase;
import com.dordavia.sling.expert.R;
import com.dordavia.sling.model.translate.APIDictionary;
import com.dordavia.sling.model.translate.APIWordTranslation;
import com.dordavia.sling.model.translate.Translations;
import com.dordavia.sling.ui.ServiceInvoker;
import com.dordavia.sling.util.HtmlEditor;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;

public class TranslationController implements EventListener {
private static final TranslationController instance = new TranslationController();
	/**
	 * Shared holder that is reused for every lookup: the word, its translation, its meaning and
	 * the page URL are written into it step by step, and the same object is passed to each service
	 * call.
	 */
	private APIDictionary apiDictionary;
	/**
	 * Both messages are read from UtterApp.appContext during class initialization, so that context
	 * must be set before this class is first touched.
	 */
	public static final String notAvailableMessage = UtterApp.appContext.getString(R.string.msg_not_available);
	public static final String somethingWentWrongMessage = UtterApp.appContext.getString(R.string.msg_something_went_wrong);

	public static TranslationController getInstance() {
		return instance;
    }

	private TranslationController(){
		apiDictionary = new APIDictionary();
	}

	public void lookupWord(String word) {

		// A word must have at least three characters and match an entry in the words table; any
		// other word triggers service 55 and drops the channel 11 listener.
		if (isWordLongEnough(word) && isValidWord(word)) {
			apiDictionary.setWordToFind(word);
			// Word found
			ServiceInvoker.invokeService(11, 56, apiDictionary);
			// Registration comes before the request is sent, so eventNotify is listening when
			// result event 50 or 51 arrives.
			registerTranslationListener();
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("key", "YOUR_GOOGLE_API_KEY");
			params.put("source","en");
			// The target code comes from user settings, which fall back to "hi" when no code is
			// stored.
			params.put("target",UserSettingsController.getInstance().getTranslationLanguageCode2());
			try {
				// Example: "don't" is sent as "don%27t". If encoding throws, the raw word is kept
				// and sent unchanged.
				word = URLEncoder.encode(word, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			params.put("q", word);
            CommunicationController.getInstance().requestTranslation(params);
		} else {
			AppLogger.log(Log.INFO, "TranslationController", "WORD_TO_FIND : Word not found");
			// Word not found
			ServiceInvoker.invokeService(11, 55, apiDictionary);
			unregisterTranslationListener();
		}

	}


	/**
	 * Takes the text of the first translation entry. A null translation, or a null inner result,
	 * leaves the not-available message in the dictionary.
	 */
	protected void applyTranslation(APIWordTranslation translation)
	{
		String translatedWord = notAvailableMessage;
		if(translation != null && translation.getTranslation() != null) {
			translatedWord = ((Translations) translation.getTranslation().getTranslation().get(0)).getTranslatedText();
		}
		apiDictionary.setTranslateWord(translatedWord);
	}

	public void fetchWikiMeaning(String wordToFind) {
		// The word is appended to the base URL as given. The page is then fetched in a
		// WikiFetchTask, off the calling thread.
		String url = ExternalUrls.GET_WIKIDICTIONARY_API_URL.getUrl() + wordToFind;
		registerTranslationListener();
        WikiFetchTask fetchTask = new WikiFetchTask();
        fetchTask.url = url;
        fetchTask.execute();
    }

	/**
	 * A non-static inner task, so it writes the enclosing controller's apiDictionary and calls its
	 * eventNotify directly from the background thread rather than through the event channel.
	 */
	class WikiFetchTask extends AsyncTask<Void, Void, Void> {

        String url;

        @Override
        protected Void doInBackground(Void... params) {
            // A page that cannot be loaded still ends with event 52, so the not-available message
            // is shown as the meaning.
            if (!HtmlEditor.getInstance().loadHtml(url)) {
                apiDictionary.setWordMeaning(notAvailableMessage);
            } else {
                try {
                    // The description URL and meaning are set only after trimming succeeds. Any
                    // exception during trimming or serializing sets the something-went-wrong
                    // message and reports 53 instead.
                    formatWikiPage();
                    apiDictionary.setWordDescriptionUrl(url);
                    apiDictionary.setWordMeaning(HtmlEditor.getInstance().getDocument().toString());
                } catch (Exception e) {
                    e.printStackTrace();
                    apiDictionary.setWordMeaning(somethingWentWrongMessage);
                    // Wiki fetch failed
                    eventNotify(53, apiDictionary);
                    return null;
                }
            }

            // Wiki page fetched
            eventNotify(52, apiDictionary);
            return null;
        }
    }

    /**
     * Edits, in place, the page already loaded in the HtmlEditor singleton, so it must run after
     * loadHtml returned true. Elements are chosen by selectors read from string resources, and
     * each call removes either the match itself or its parent, grandparent, ancestors or next
     * sibling, depending on the method used.
     */
    protected void formatWikiPage(){
        HtmlEditor editor = HtmlEditor.getInstance();
        editor.removeMatching(UtterApp.appContext
                .getString(R.string.html_attr_value_for_header));
        editor.removeByAttribute("id", UtterApp.appContext
                .getString(R.string.html_attr_value_for_editor_icon));
        editor.removeByAttribute("class", UtterApp.appContext
                .getString(R.string.html_attr_value_for_heading));
        editor.removeByAttribute("class", UtterApp.appContext
                .getString(R.string.html_attr_value_for_wiki_box));
        editor.removeByClass(UtterApp.appContext
                .getString(R.string.html_attr_value_for_wiki_name));
        editor.removeByClass(UtterApp.appContext
                .getString(R.string.html_attr_value_for_last_modified_on_top));
        // Remove language section headings from the body.
        org.jsoup.select.Elements englishHeadings = editor
                .findElementById(UtterApp.appContext
                        .getString(R.string.html_attr_value_for_body))
                .getElementsByTag("h2")
                .select(
                        UtterApp.appContext.getString(R.string.html_attr_value_for_english_title));
        // Each selected h2 without a child carrying the english id is removed together with its
        // parent container, while headings that have that child stay during the loop. After the
        // loop only the first selected heading is removed, and only if it is still attached. Net
        // effect: non-English headings and their containers are gone, the first heading is gone,
        // and any later English headings remain.
        if (!englishHeadings.isEmpty()) {
            for (Iterator iterator = englishHeadings.iterator(); iterator.hasNext();) {
                org.jsoup.nodes.Element englishHeading = (org.jsoup.nodes.Element) iterator.next();
                if (englishHeading.getElementById(UtterApp.appContext
                        .getString(R.string.html_attr_value_for_english)) != null) {
                } else {
                    // Remove parent.
                    org.jsoup.nodes.Node parent = englishHeading.parent();
                    // The parentNode check skips a parent that is already detached or has no
                    // parent of its own.
                    if (parent != null && parent.parentNode() != null) {
                        parent.remove();
                    }
                    // Remove heading.
                    if (englishHeading.parent() != null) {
                        // After its parent is removed the heading still sits inside that detached
                        // parent, so this call detaches the heading itself.
                        englishHeading.remove();
                    }
                }
            }
            // Remove first English title
            org.jsoup.nodes.Node firstEnglishTitle = englishHeadings.get(0);
            // If the first heading was non-English it was already removed in the loop, so its
            // parentNode is null and this step is skipped.
            if (firstEnglishTitle != null && firstEnglishTitle.parentNode() != null) {
                firstEnglishTitle.remove();
            }
        }
        // Remove WOTD
        editor.removeByClass(UtterApp.appContext
                .getString(R.string.html_attr_value_for_wotd));
        editor.removeByClass(UtterApp.appContext
                .getString(R.string.html_attr_value_for_encyclopedia_box));
        // Remove translation box.
        editor.removeById(UtterApp.appContext
                .getString(R.string.html_attr_value_for_translation_box));
        // Remove footer.
        editor.removeById(UtterApp.appContext
                .getString(R.string.html_attr_value_for_footer));
        editor.removeParent("class", UtterApp.appContext
                .getString(R.string.html_attr_value_for_see_also));
        editor.removeAncestors("id", UtterApp.appContext
                .getString(R.string.html_attr_value_for_see_more1));
        editor.removeAncestors("id", UtterApp.appContext
                .getString(R.string.html_attr_value_for_etymology));
        editor.removeAncestors("id", UtterApp.appContext
                .getString(R.string.html_attr_value_for_pronunciation));
        editor.removeAncestors("id", UtterApp.appContext
                .getString(R.string.html_attr_value_for_alternative_forms));
        editor.removeAncestors("id", UtterApp.appContext
                .getString(R.string.html_attr_value_for_related_terms));
        editor.removeAncestors("id", UtterApp.appContext
                .getString(R.string.html_attr_value_for_derived_terms));
        editor.removeMatching(UtterApp.appContext
                .getString(R.string.html_attr_value_for_nav_frame_box));
        editor.removeParent("id", UtterApp.appContext
                .getString(R.string.html_attr_value_for_translations_id));
        // Remove declension.
        editor.removeParent("id", UtterApp.appContext
                .getString(R.string.html_attr_value_for_declension));
        // Remove checktrans.
        editor.removeMatching(UtterApp.appContext
                .getString(R.string.html_attr_value_for_checktrans));
        editor.removeAncestors("id", UtterApp.appContext
                .getString(R.string.html_attr_value_for_usage_notes));
        editor.removeAncestors("id", UtterApp.appContext
                .getString(R.string.html_attr_value_for_quotations));
        editor.removeNextSibling("class", UtterApp.appContext
                .getString(R.string.html_attr_value_for_external_box));
        editor.removeAncestors("id", UtterApp.appContext
                .getString(R.string.html_attr_value_for_references));
        editor.removeAncestors("id", UtterApp.appContext
                .getString(R.string.html_attr_value_for_external_links));
        editor.removeGrandparent("class", UtterApp.appContext
                .getString(R.string.html_attr_value_for_external_text));
        editor.removeAncestors("id", UtterApp.appContext
                .getString(R.string.html_attr_value_for_statistics));
        editor.removeAncestors("id", UtterApp.appContext
                .getString(R.string.html_attr_value_for_anagrams));
        // Horizontal rules are stripped last, after all section removals.
        editor.removeByTag("hr");
    }


	/**
	 * Runs a case-insensitive lookup with collate nocase, then checks that the first row's word
	 * column equals the input, ignoring case. Any exception, including one from a null word, is
	 * logged and gives false.
	 */
	protected boolean isValidWord(String word)
	{
		try {
			// Quotes are doubled so the word stays inside the SQL string literal.
			String request = "where word = '"+ word.replace("'", "''") +"' ";
			String queryString = "select * from words " + request + "collate nocase;";
			Cursor localCursor = MasterDatabase.getInstance().rawQuery(queryString, null);
			boolean value = false;
			if (localCursor != null) {
				if (localCursor.moveToFirst()) {
					String rWform = localCursor.getString(localCursor.getColumnIndex("word"));
					if(rWform != null)
					{
						if(word.equalsIgnoreCase(rWform)) {
							value = true;
						}
					}
				}
				// The cursor is closed whether or not a row matched.
				localCursor.close();
			}
			return value;
		}catch(Exception e){
			AppLogger.log(Log.ERROR, "TranslationController", "Exception in isValidWord : " + e.getMessage());

		}
		return false;
	}

	public boolean isWordLongEnough(String word) {
		// Example: "cat" (length 3) passes, "to" (length 2) fails.
		return word.length() > 2;
	}

	/**
	 * Events 50 and 51 are treated the same way: whatever translation came back is applied (null
	 * gives not-available) and the page fetch starts for the same word. Events 52 and 53 both pass
	 * the dictionary to service 54. Returns 1 for these four ids and 3 for any other.
	 */
	@Override
	public int eventNotify(int eventId, Object obj) {
		int ret = 1;
		switch(eventId) {
			case 50: {
				AppLogger.log(Log.INFO, "TranslationController", "Text Translated Success");
				applyTranslation((APIWordTranslation) obj);
				fetchWikiMeaning(apiDictionary.getWordToFind());
			} break;
			case 51: {
				AppLogger.log(Log.INFO, "TranslationController", "Text Translated Failure");
				applyTranslation((APIWordTranslation) obj);
				fetchWikiMeaning(apiDictionary.getWordToFind());
			} break;
			case 52: {
				// Show meaning
				ServiceInvoker.invokeService(11, 54, apiDictionary);
			} break;
			case 53: {
				ServiceInvoker.invokeService(11, 54, apiDictionary);
			} break;
			default: {
				ret = 3;
			}
		}
		return ret;
	}

	private void registerTranslationListener() {
		EventManager.getInstance().getChannel(11).register(this, 1000);
	}
	private void unregisterTranslationListener() {
		// Called only when lookupWord rejects a word.
		EventManager.getInstance().getChannel(11).unregister(this);
	}

}
