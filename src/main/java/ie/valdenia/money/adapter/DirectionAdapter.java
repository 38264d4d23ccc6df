/*
 * Shows a list of CodeLabel steps in a RecyclerView, one row per step with an image and an
 * instruction text. RecyclerView calls onCreateViewHolder and onBindViewHolder, which delegate to
 * createHolder and bindHolder, and bindHolder reads the step at the given position from the list
 * passed to the constructor. The list is kept by reference, so getItemCount follows later changes
 * to it, although the adapter itself calls no notify method.
 */
package ie.valdenia.money.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import ie.valdenia.money.consumer.R;
import ie.valdenia.money.model.CodeLabel;
import mm.technomation.mmtext.MyanmarFontConverter;

import java.util.List;

public class DirectionAdapter extends RecyclerView.Adapter{

    private List<CodeLabel> steps;
    private Context context;

    public DirectionAdapter(List<CodeLabel> steps, Context context) {
        this.steps = steps;
        this.context = context;
    }

    /**
     * Looks up the two child views once per inflated row, so that binding a recycled row does not
     * repeat findViewById.
     */
    class DirectionViewHolder extends RecyclerView.ViewHolder {
        ImageView iconView;
        TextView instructionView;



        DirectionViewHolder(View view) {
            super(view);
            iconView = view.findViewById(R.id.imgView);
            instructionView = view.findViewById(R.id.txtInstruction);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((DirectionViewHolder) holder, position);
    }

    /**
     * The index argument is ignored and every row uses the same layout. It is inflated with
     * attachToRoot false because RecyclerView attaches the row itself.
     */
    public DirectionViewHolder createHolder(ViewGroup viewGroup, int index) {

        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.mapbox_direction_list_item, viewGroup, false);
        return new DirectionViewHolder(view);
    }

    public void bindHolder(DirectionViewHolder holder, int position) {

            final CodeLabel step = steps.get(position);
            // getCode goes to setImageResource, so it is used as a drawable resource id, not as
            // text.
            holder.iconView.setImageResource(step.getCode());
            holder.instructionView.setText(step.getLabel());
            // Unlike the other adapters, MyanmarFontConverter.applyToView runs here whatever the language, and it is called
            // with 1 as the third argument instead of 0.
            MyanmarFontConverter.applyToView(context, holder.instructionView, 1, true, true);
    }

    @Override
    public int getItemCount() {
        return steps.size();
    }
}
