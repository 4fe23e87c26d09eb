/*
 * Shows messages as list rows with the sender, the content and a received time. The time appears
 * as a clock time when the message's day matches currentDate, and as a weekday and date otherwise.
 * Unread messages are drawn in bold with slightly widened text, and rows alternate between two
 * background colours.
 */
package weldadex.driverapp.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import weldadex.driverapp.R;
import weldadex.driverapp.model.Message;
import weldadex.driverapp.utils.Utils;

public class MessengerAdapter extends ArrayAdapter<Message> {
    private final Context context;
    private final List<Message> messages;
    // format for database datetime
    private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
    private SimpleDateFormat formatOldMsg = new SimpleDateFormat("EEE, MMM d");
    private SimpleDateFormat formatTodayMsg = new SimpleDateFormat("h:mm a");
    /**
     * Read once in the constructor, so every row is compared with this same value for as long as
     * the adapter lives.
     */
    private Date currentDate;

    public MessengerAdapter(Context context, List<Message> messages) {
        super(context, R.layout.list_message, messages);
        this.context = context;
        this.messages = messages;
        currentDate = Utils.getCurrentZeroTimeDate();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView = inflater.inflate(R.layout.list_message, parent, false);

        Message message = messages.get(position);

        TextView contact = (TextView) rowView.findViewById(R.id.message_contact);
        TextView text = (TextView) rowView.findViewById(R.id.message_text);
        TextView timestamp = (TextView) rowView.findViewById(R.id.message_timestamp);
        // display contact
        contact.setText(message.getSenderName());
        text.setText(message.getContent());

        // timestamp
        String time = message.getReceivedAt();
        try{
            // DateFormat.parse reads only as much text as its pattern needs, so format keeps just
            // the day part of a "yyyy-MM-dd HH:mm:ss" value as a midnight Date for the comparison,
            // while sdf keeps the full time. A value whose day matches and whose time is 14:05:00
            // shows as "2:05 PM".
            Date date = format.parse(time);
            Date dateTime = sdf.parse(time);
            if(currentDate.compareTo(date) == 0) {
                String todayMsg = formatTodayMsg.format(dateTime);
                timestamp.setText(todayMsg);
            } else {
                String oldMsg = formatOldMsg.format(dateTime);
                timestamp.setText(oldMsg);
            }
        } catch (ParseException pe) {
            pe.printStackTrace();
        }

        // if message is not read, display text in bold for contact and content
        if(!message.isRead()) {
            contact.setTypeface(null, Typeface.BOLD);
            // Each row is inflated fresh, so the added 0.03 always starts from the layout's scale
            // and never builds up.
            contact.setTextScaleX(contact.getTextScaleX() + 0.03f);
            text.setTypeface(null, Typeface.BOLD);
            text.setTextScaleX(text.getTextScaleX() + 0.03f);
        }

        // set background between messages
        if(position%2 == 0){
            rowView.setBackgroundColor(context.getResources().getColor(R.color.light_pink));
        } else {
            rowView.setBackgroundColor(context.getResources().getColor(R.color.white));
        }

        return rowView;
    }
}
