/*
 * Shows the home news stream as a list with sticky section headers, fetched through the list base
 * class with the "stream-fetch" request. makeItem turns each JSON object into a NewsItem: its HTML
 * message is parsed into styled text, the link falls back to the parser's main link, and an
 * optional action label and target are kept. A tap on a row opens the item's link. A tap on its
 * action button opens actionHref, and the button finds its item through the position stored in its
 * tag. Inline images in message text are loaded through getDrawable under the same tag as row
 * icons, so onHide cancels both kinds.
 */
package de.jalvivik.monorail;

import android.graphics.drawable.Drawable;
import android.text.Spanned;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;

import de.jalvivik.http.HttpParams;
import de.jalvivik.json.JSONObject;
import de.jalvivik.widget.BaseAdapterWithHeaders;
import de.jalvivik.widget.ImageDownloader;
import de.jalvivik.widget.MyImageSpan;
import de.jalvivik.widget.MyTextView;

import java.util.List;
import java.util.NoSuchElementException;

final class PartHome extends ListBasedPart<PartHome.NewsItem> implements ImageDownloader, View.OnClickListener {
    
    private final Object PICASSO_TAG = new Object();
    /**
     * Screen density, passed to HtmlParser each time makeItem builds an item.
     */
    private final float density;
    
    PartHome(final MainActivity activity, final HistoryManager.WebEntry historyEntry) {
        super(activity, "stream-fetch", historyEntry);
        density = getResources().getDisplayMetrics().density;
    }
    
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Log.d("PartHome", "onItemClick: " + position);
        final NewsItem item = (NewsItem) adapter.getItem(position);
        if (item != null && item.link != null) {
            activity.dispatchToUrl(item.link);
        }
    }
    
    @Override
    public void onClick(final View view) {
        // Only action buttons carry an Integer tag, and getView sets it to the row position on
        // every bind.
        if (view instanceof Button) {
            final Object tag = view.getTag();
            if (tag instanceof Integer) {
                final NewsItem item = (NewsItem) adapter.getItem((Integer) tag);
                if (item != null && item.actionHref != null) {
                    activity.dispatchToUrl(item.actionHref);
                }
            }
        }
    }
    
    @Override
    HttpParams apiParams() {
        return null;
    }
    
    @Override
    BaseAdapterWithHeaders<NewsItem> makeAdapter(final String[] headers, final List<NewsItem> data) {
        return new Adapter(this, headers, data);
    }
    
    @Override
    NewsItem makeItem(final Object json) {
        return new NewsItem((JSONObject) json, activity, density);
    }
    
    @Override
    String subTitle() {
        return getString(R.string.subtitle_home);
    }
    
    @Override
    JSONObject topNavigationConfig() {
        // The navigation config is simply the latest server response.
        return lastResponse;
    }
    
    @Override
    void onHide() {
        activity.picasso().cancelTag(PICASSO_TAG);
        // Saves the first visible row into the history entry before hiding. The null checks cover
        // a part that has no history entry or was never laid out.
        if (historyEntry != null && listView != null) {
            historyEntry.scrollPosition = listView.getFirstVisiblePosition();
        }
        super.onHide();
    }
    
    @Override
    protected void updateFinished() {
        // Releases parser state once an update finishes, then applies the top navigation from the
        // latest response. When uiHelper is null, the navigation step is skipped.
        HtmlParser.free();
        if (activity.uiHelper != null) {
            activity.uiHelper.setupTopNavigation(lastResponse);
        }
    }
    
    @Override
    public Drawable getDrawable(final MyImageSpan span) {
        // Images embedded in message text are fetched under the same tag as the row icons.
        return spanImage(span, PICASSO_TAG);
    }
    
    
    private class Adapter extends BaseAdapterWithHeaders<NewsItem> {
        /**
         * Set to the outer part by makeAdapter and given to each text view as its image
         * downloader.
         */
        final PartHome partHome;
        
        Adapter(final PartHome partHome, final String[] headers, final List<NewsItem> data) {
            super(PartHome.this.activity, headers, data);
            this.partHome = partHome;
        }
        
        @Override
        public long getHeaderId(final int position) {
            final NewsItem item = data.get(position);
            // A null item falls under section 0.
            return (item != null) ? item.section : 0;
        }
        
        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {
            final ViewHolder holder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.news_stream_item, parent, false);
                holder = new ViewHolder();
                holder.icon = (ImageView) convertView.findViewById(R.id.iconView);
                holder.text = (MyTextView) convertView.findViewById(R.id.myTextView);
                holder.text.setImageDownloader(partHome);
                holder.actionButton = (Button) convertView.findViewById(R.id.actionButton);
                // The listener is attached only once per inflated row; the position tag set during
                // each bind tells onClick which item was tapped.
                holder.actionButton.setOnClickListener(PartHome.this);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            
            final NewsItem item = data.get(position);
            if (item.icon != null) {
                activity.picasso().load(item.icon).tag(PICASSO_TAG).into(holder.icon);
                holder.icon.setVisibility(View.VISIBLE);
            } else {
                activity.picasso().cancelRequest(holder.icon);
                holder.icon.setVisibility(View.GONE);
            }
            
            // An ArrayIndexOutOfBoundsException from setText is swallowed, and the row is still
            // returned.
            try {
                holder.text.setText(item.msg);
            } catch (final ArrayIndexOutOfBoundsException e) {
                // ignore
            }
            
            if (item.actionText != null) {
                final Button button = holder.actionButton;
                button.setText(item.actionText);
                button.setVisibility(View.VISIBLE);
                // The tag is rewritten on every bind, so a recycled button always points to its
                // current position.
                button.setTag(Integer.valueOf(position));
            } else {
                holder.actionButton.setVisibility(View.GONE);
            }
            
            return convertView;
        }
    }
    
    static class NewsItem {
        final int section;
        final String icon;
        final CharSequence msg;
        final String link;
        final String actionHref;
        final String actionText;
        
        /**
         * Throws NoSuchElementException when "msg" is missing or HTML parsing fails, and reports
         * the parse error first. When HtmlParser.parse returns null, the raw message string is
         * used and the item has no link.
         */
        NewsItem(final JSONObject json, final MainActivity activity, final float density) {
            section = json.getInt("section");
            icon = MonoApplication.fullUrl(json.getString("icon"));
            final String linkInput = json.getString("link");
            final String inputText = json.getString("msg");
            if (inputText == null) {
                throw new NoSuchElementException();
            } else {
                final HtmlParser parser = HtmlParser.parse(inputText, activity, density);
                if (parser != null) {
                    try {
                        msg = parser.parse();
                        // An explicit "link" field wins; only when it is null is the parser's main
                        // link used.
                        link = (linkInput == null) ? parser.getMainLink() : linkInput;
                    } catch (final Throwable e) {
                        MonoApplication.reportException("Error parsing HTML: " + inputText, e);
                        throw new NoSuchElementException();
                    }
                } else {
                    msg = json.getString("msg");
                    link = null;
                }
            }
            
            actionHref = json.getString("action_href");
            final String actionShort = json.getString("action_short");
            // The action label exists only when action_href is set. In that case action_short is
            // preferred and action_text is the fallback: with action_short null, the label comes
            // from action_text.
            actionText = (actionHref != null) ?
                    ((actionShort != null) ? actionShort : json.getString("action_text")) : null;
        }
    }
    
    static class ViewHolder {
        ImageView icon;
        MyTextView text;
        Button actionButton;
    }
}
