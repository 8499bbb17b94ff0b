/*
 * Builds a single-row detail list for a place. getView inflates a container and fills it with a
 * bold heading and value text for each field the place has, drawing a thin separator line before
 * every section after the name. Sections appear in a fixed order, and a section whose value is
 * null (or, for emails and conditions, an empty list) is skipped. Tappable values link out in
 * different ways: the related place opens its details screen, website, social and phone values use
 * link spans, and email addresses are linkified.
 */
package cr.didi.didi.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import cr.didi.didi.PlaceDetailsActivity;
import cr.didi.didi.R;
import cr.didi.didi.model.Place;

import java.util.Map;

public class MoreInfoAdapter extends BaseAdapter {
    private final Context mContext;
    private final LayoutInflater mLayoutInflater;
    /**
     * The place shown; getItem returns it for any position.
     */
    private Place mPlace;

    public MoreInfoAdapter(Activity context, Place place) {
        this.mContext = context;
        this.mPlace = place;
        mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        // All details render inside one row, so the list has exactly one item.
        return 1;
    }

    @Override
    public Object getItem(int i) {
        return mPlace;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // The recycled view is ignored and a fresh container is inflated on every call, because
        // the views below are appended to it and reusing it would duplicate them.
        view = mLayoutInflater.inflate(R.layout.fragment_empty_layout, null);

        final LinearLayout linearLayoutBody = (LinearLayout) view.findViewById(R.id.linearLayoutBody);

        // The name section has no separator and no null check, so it always comes first.
        TextView textViewHeader = new TextView(mContext);
        textViewHeader.setTypeface(null, Typeface.BOLD);
        textViewHeader.setText(R.string.name);
        linearLayoutBody.addView(textViewHeader);

        TextView textViewInfo = new TextView(mContext);
        textViewInfo.setText(mPlace.getName());
        linearLayoutBody.addView(textViewInfo);

        // Each later section starts with addSeparator, so separators fall only between sections.
        if (mPlace.getPlaceName() != null) {
            addSeparator(linearLayoutBody);

            textViewHeader = new TextView(mContext);
            textViewHeader.setTypeface(null, Typeface.BOLD);
            textViewHeader.setText(R.string.place);
            linearLayoutBody.addView(textViewHeader);

            textViewInfo = new TextView(mContext);
            SpannableString content = new SpannableString(mPlace.getPlaceName());
            // The empty-URL span only gives the text link styling. With no movement method set,
            // the span itself is not clicked, and the view's own click listener opens the related
            // place instead.
            content.setSpan(new URLSpan(""), 0, content.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            textViewInfo.setText(content, TextView.BufferType.SPANNABLE);
            textViewInfo.setLinksClickable(true);
            textViewInfo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(mContext, PlaceDetailsActivity.class);
                    intent.putExtra("extra_place_id", mPlace.getPlaceId());
                    mContext.startActivity(intent);
                }
            });
            linearLayoutBody.addView(textViewInfo);
        }

        if (mPlace.getWebsite() != null) {
            addSeparator(linearLayoutBody);

            textViewHeader = new TextView(mContext);
            textViewHeader.setTypeface(null, Typeface.BOLD);
            textViewHeader.setText(R.string.website);
            linearLayoutBody.addView(textViewHeader);

            textViewInfo = new TextView(mContext);
            // The website is wrapped in an anchor tag and parsed with Html.fromHtml, which turns
            // it into a URLSpan. LinkMovementMethod makes that span respond to taps.
            textViewInfo.setMovementMethod(LinkMovementMethod.getInstance());
            textViewInfo.setText(Html.fromHtml("<a href='" + mPlace.getWebsite() + "'>" + mPlace.getWebsite() + "</a>"));
            textViewInfo.setLinksClickable(true);
            linearLayoutBody.addView(textViewInfo);
        }

        if (mPlace.getPhoneNumber() != null) {
            addSeparator(linearLayoutBody);

            textViewHeader = new TextView(mContext);
            textViewHeader.setTypeface(null, Typeface.BOLD);
            textViewHeader.setText(R.string.phone_number);
            linearLayoutBody.addView(textViewHeader);

            // Each phone adds two lines: its description, then the number.
            for (Place.Phone phone : mPlace.getPhoneNumbers()) {
                textViewInfo = new TextView(mContext);
                textViewInfo.setText(phone.getDescription());
                linearLayoutBody.addView(textViewInfo);

                textViewInfo = new TextView(mContext);
                SpannableString content = new SpannableString(phone.getPhone());
                // The tel: span together with LinkMovementMethod lets a tap hand the number to
                // whatever handles tel: links, such as the dialer.
                content.setSpan(new URLSpan("tel:" + phone.getPhone()), 0, content.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                textViewInfo.setText(content, TextView.BufferType.SPANNABLE);
                textViewInfo.setMovementMethod(LinkMovementMethod.getInstance());
                textViewInfo.setLinksClickable(true);
                linearLayoutBody.addView(textViewInfo);
            }
        }

        // Emails are checked by list size rather than null, so getEmails must return a list.
        if (mPlace.getEmails().size() > 0) {
            addSeparator(linearLayoutBody);

            textViewHeader = new TextView(mContext);
            textViewHeader.setTypeface(null, Typeface.BOLD);
            textViewHeader.setText(R.string.email);
            linearLayoutBody.addView(textViewHeader);

            for (Place.Email email : mPlace.getEmails()) {
                textViewInfo = new TextView(mContext);
                textViewInfo.setText(email.getDescription());
                linearLayoutBody.addView(textViewInfo);

                textViewInfo = new TextView(mContext);
                // The auto-link mask makes setText wrap the address in a mailto link, so the mask
                // has to be set before the text.
                textViewInfo.setAutoLinkMask(Linkify.EMAIL_ADDRESSES);
                textViewInfo.setText(email.getEmail());
                textViewInfo.setMovementMethod(LinkMovementMethod.getInstance());
                textViewInfo.setLinksClickable(true);
                linearLayoutBody.addView(textViewInfo);
            }
        }

        if (mPlace.getSchedule() != null) {
            addSeparator(linearLayoutBody);

            textViewHeader = new TextView(mContext);
            textViewHeader.setTypeface(null, Typeface.BOLD);
            // getTypeName returns a string resource id, so it is compared with R.string ids.
            // Places and events get the plain schedule heading; any other type gets the
            // place-schedule heading.
            if (mPlace.getTypeName() == R.string.place || mPlace.getTypeName() == R.string.event) {
                textViewHeader.setText(R.string.schedule);
            }
            else {
                textViewHeader.setText(R.string.place_schedule);
            }

            linearLayoutBody.addView(textViewHeader);

            // getItems takes the context, and each item adds its title line followed by its text
            // line.
            for (Place.Schedule.ScheduleItem scheduleItem : mPlace.getSchedule().getItems(mContext)) {
                textViewInfo = new TextView(mContext);
                textViewInfo.setText(scheduleItem.title);
                linearLayoutBody.addView(textViewInfo);

                textViewInfo = new TextView(mContext);
                textViewInfo.setText(scheduleItem.text);
                linearLayoutBody.addView(textViewInfo);
            }
        }

        if (mPlace.getSocialInfo() != null) {
            addSeparator(linearLayoutBody);

            textViewHeader = new TextView(mContext);
            textViewHeader.setTypeface(null, Typeface.BOLD);
            textViewHeader.setText(R.string.social_networks);
            linearLayoutBody.addView(textViewHeader);

            // Each social network adds its key as a label and its value as a link whose target and
            // visible text are both the value.
            for (Map.Entry<String, String> entry : mPlace.getSocialInfo().getItems().entrySet()) {
                textViewInfo = new TextView(mContext);
                textViewInfo.setText(entry.getKey());
                linearLayoutBody.addView(textViewInfo);

                textViewInfo = new TextView(mContext);
                textViewInfo.setMovementMethod(LinkMovementMethod.getInstance());
                textViewInfo.setText(Html.fromHtml("<a href='" + entry.getValue() + "'>" + entry.getValue() + "</a>"));
                textViewInfo.setLinksClickable(true);
                linearLayoutBody.addView(textViewInfo);
            }
        }

        if (mPlace.getDescription() != null) {
            addSeparator(linearLayoutBody);

            textViewHeader = new TextView(mContext);
            textViewHeader.setTypeface(null, Typeface.BOLD);
            textViewHeader.setText(R.string.description);
            linearLayoutBody.addView(textViewHeader);

            textViewInfo = new TextView(mContext);
            textViewInfo.setText(mPlace.getDescription());
            linearLayoutBody.addView(textViewInfo);
        }

        // Start and end dates are shown as given, with no formatting here.
        if (mPlace.getStartDate() != null) {
            addSeparator(linearLayoutBody);

            textViewHeader = new TextView(mContext);
            textViewHeader.setTypeface(null, Typeface.BOLD);
            textViewHeader.setText(R.string.beginning);
            linearLayoutBody.addView(textViewHeader);

            textViewInfo = new TextView(mContext);
            textViewInfo.setText(mPlace.getStartDate());
            linearLayoutBody.addView(textViewInfo);
        }

        if (mPlace.getEndDate() != null) {
            addSeparator(linearLayoutBody);

            textViewHeader = new TextView(mContext);
            textViewHeader.setTypeface(null, Typeface.BOLD);
            textViewHeader.setText(R.string.end);
            linearLayoutBody.addView(textViewHeader);

            textViewInfo = new TextView(mContext);
            textViewInfo.setText(mPlace.getEndDate());
            linearLayoutBody.addView(textViewInfo);
        }

        // Each condition is shown as a single plain line, with no description line.
        if (mPlace.getConditions().size() > 0) {
            addSeparator(linearLayoutBody);

            textViewHeader = new TextView(mContext);
            textViewHeader.setTypeface(null, Typeface.BOLD);
            textViewHeader.setText(R.string.conditions);
            linearLayoutBody.addView(textViewHeader);

            for (String condition : mPlace.getConditions()) {
                textViewInfo = new TextView(mContext);
                textViewInfo.setText(condition);
                linearLayoutBody.addView(textViewInfo);
            }
        }

        return view;
    }

    private void addSeparator(LinearLayout linearLayout) {
        final View lineView = new View(mContext);

        // The separator is a view one raw pixel tall, not dp, across the full width, with 20-pixel
        // margins above and below.
        lineView.setBackgroundColor(mContext.getResources().getColor(R.color.didi_black));
        final LinearLayout.LayoutParams lineLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1);
        lineLayoutParams.setMargins(0, 20, 0, 20);
        lineView.setLayoutParams(lineLayoutParams);

        linearLayout.addView(lineView);
    }
}
