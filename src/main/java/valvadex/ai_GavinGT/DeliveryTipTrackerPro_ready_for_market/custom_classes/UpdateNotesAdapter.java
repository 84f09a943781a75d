/*
 * Feeds a list of styled text (Spanned) items to a RecyclerView, one row each. Every row is
 * inflated from update_notes_list_item, and binding sets its single TextView to the item at that
 * position.
 */
package valvadex.ai_GavinGT.DeliveryTipTrackerPro_ready_for_market.custom_classes;

import android.content.Context;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import valvadex.ai_GavinGT.TipTracker_9_1_426am_ready_for_market.R;

import java.util.List;

public class UpdateNotesAdapter extends RecyclerView.Adapter<UpdateNotesAdapter.UpdateNoteViewHolder> {

    private final LayoutInflater inflater;
    /**
     * The list passed in is kept as is and not copied, so edits the caller makes to it appear only
     * after the adapter is notified of them.
     */
    private final List<Spanned> items;

    public UpdateNotesAdapter(Context context, List<Spanned> items) {
        this.inflater = LayoutInflater.from(context);
        this.items = items;
    }

    @Override
    public void onBindViewHolder(@NonNull UpdateNoteViewHolder holder, int position) {
        Spanned item = this.items.get(position);
        holder.textView.setText(item);
    }

    @NonNull
    @Override
    public UpdateNoteViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = this.inflater.inflate(R.layout.update_notes_list_item, parent, false);
        return new UpdateNoteViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    /**
     * Finds the TextView once when the holder is created, so binding a reused row only has to set
     * its text.
     */
    public static class UpdateNoteViewHolder extends RecyclerView.ViewHolder {
        TextView textView;

        UpdateNoteViewHolder(@NonNull View itemView) {
            super(itemView);
            textView = itemView.findViewById(R.id.update_notes_textView);
        }
    }

}
