/*
 * Plain data for one article, kept by a store under its integer id through getId(); the timestamp
 * stays as text.
 */
package data;

import entity.ModelData;

public class ArticleData implements ModelData {
    public Integer id;
    public String title;
    /** Epoch milliseconds as a decimal string. */
    public String timestamp;
    public int priority;
    public String text;
    public String pushId;
    public boolean read;

    @Override
    public Integer getId() {
        return id;
    }
}
