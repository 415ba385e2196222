/*
 * Wraps an ArticleData record as a model that converts to and from JSON, formats its timestamp for
 * display and sorts in article lists. The timestamp is kept as a string of epoch milliseconds and
 * is parsed only when formatDate or the comparator needs a number. Getters and setters read and
 * write the wrapped record directly, so fromJson fills the same object that the constructors set
 * up.
 */
package su.zenlebex.client305_MVGroupTechnologics.model;

import android.os.Parcelable;

import data.ArticleData;

import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import app.ui.ParcelableCreatorFactory;
import app.ui.StringUtils;
import app.ui.Logger;

public class Article extends Model<ArticleData> {
    public Article(ArticleData data) {
        this.data = data;
    }

    public static final Parcelable.Creator<Article> CREATOR = new ParcelableCreatorFactory().creatorFor(Article.class);

    @Override
    public JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("id", data.id);
            jsonObject.put("title", data.title);
            jsonObject.put("timestamp", data.timestamp);
            jsonObject.put("priority", data.priority);
            // Text and pushId are written only when non-empty, while id, title, timestamp and
            // priority are put unconditionally.
            if (!StringUtils.isEmpty(data.text)) {
                jsonObject.put("text", data.text);
            }
            if (!StringUtils.isEmpty(data.pushId)) {
                jsonObject.put("pushId", data.pushId);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject;
    }

    @Override
    public void fromJson(JSONObject jsonObject) {
        // One try covers every field. A key that is absent or JSON null leaves the current value.
        // A value of the wrong type, such as a non-numeric id, throws and ends parsing there, so
        // later fields keep their old values.
        try {
            if (jsonObject.has("id") && !jsonObject.isNull("id"))
                setId(jsonObject.getInt("id"));

            if (jsonObject.has("title") && !jsonObject.isNull("title"))
                setTitle(jsonObject.getString("title"));

            if (jsonObject.has("timestamp") && !jsonObject.isNull("timestamp"))
                setTimestamp(jsonObject.getString("timestamp"));

            if (jsonObject.has("priority") && !jsonObject.isNull("priority"))
                setPriority(jsonObject.getInt("priority"));

            if (jsonObject.has("text") && !jsonObject.isNull("text"))
                setText(jsonObject.getString("text"));

            if (jsonObject.has("pushId") && !jsonObject.isNull("pushId"))
                setPushId(jsonObject.getString("pushId"));

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof Article) {
            // Two articles with the same id are equal whatever their title, text or read state.
            return getId().equals(((Article) obj).getId());
        }
        return false;
    }

    /**
     * Builds a new ArticleData; fields not passed here, such as text, pushId and read, keep
     * ArticleData's defaults.
     */
    public Article(Integer id, String title, String timestamp, int priority) {
        data = new ArticleData();
        data.id = id;
        data.title = title;
        data.timestamp = timestamp;
        data.priority = priority;
    }

    public String formatDate() {
        String dateFormat = "dd.MM\nHH:mm";
        SimpleDateFormat formatter = new SimpleDateFormat(dateFormat, Locale.GERMAN);

        if (!StringUtils.isEmpty(data.timestamp)) {

            try {
                // The timestamp string is read as epoch milliseconds. A value such as "abc" throws
                // NumberFormatException and is logged, and the method then formats the current
                // time, as it also does for an empty timestamp.
                Date date = new Date(Long.valueOf(data.timestamp));
                return formatter.format(date);
            } catch (NumberFormatException e) {
                Logger.warn("article", "Article date format exception: " + e.getMessage());
            }
        }

        return formatter.format(new Date());
    }

    public Integer getId() {
        return data.id;
    }
    public Boolean isRead() {
        return data.read;
    }
    public String getText() {
        return data.text;
    }
    public String getTitle() {
        return data.title;
    }

    public void setId(Integer id) {
        data.id = id;
    }

    public void setPriority(int priority) {
        data.priority = priority;
    }

    public void setPushId(String pushId) {
        data.pushId = pushId;
    }

    public void setText(String text) {
        data.text = text;
    }

    public void setTimestamp(String timestamp) {
        data.timestamp = timestamp;
    }

    public void setTitle(String title) {
        data.title = title;
    }

    // unread first, then higher priority, then newer
    public static Comparator comparator = new Comparator() {
        @Override
        public int compare(Object o1, Object o2) {
            return compareArticles((Article) o1, (Article) o2);
        }

        public int compareArticles(Article a, Article b) {
            int result;

            // Boolean.compare orders false before true, so unread articles come first.
            result = Boolean.compare(a.data.read, b.data.read);
            if (result != 0) return result;

            // The arguments are swapped for descending order, so priority 5 sorts ahead of
            // priority 2.
            result = Integer.compare(b.data.priority, a.data.priority);
            if (result != 0) return result;

            // An empty timestamp counts as 0, so among articles with equal read state and priority
            // an undated one sorts after dated ones. Comparing b before a again puts newer first.
            long aTimestamp = StringUtils.isEmpty(a.data.timestamp) ? 0 : Long.parseLong(a.data.timestamp);
            long bTimestamp = StringUtils.isEmpty(b.data.timestamp) ? 0 : Long.parseLong(b.data.timestamp);
            result = Long.compare(bTimestamp, aTimestamp);

            return result;
        }
    };
}
