/*
 * Lists the entries of a work-item table as cards, each either a heading or a priced item, and
 * opens an item's detail screen on tap. onBindViewHolder picks the row kind from the item id.
 * Positive ids show the name, measurement, quantity, unit price and their product in a small grid,
 * while other ids show only the heading text on the base card color. Callers set id_proyecto and
 * id_supervision on the adapter. fragmentJump reads them when a card is tapped, records the tapped
 * entry in item_selected and info, and swaps in the detail fragment with a back-stack entry.
 */
package bo.gob.agetic.seguimiento.adapters;

import android.os.Build;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import bo.gob.agetic.seguimiento.App;
import bo.gob.agetic.seguimiento.R;
import bo.gob.agetic.seguimiento.entities.DataBase;
import bo.gob.agetic.seguimiento.entities.Items;
import bo.gob.agetic.seguimiento.fragments.ProjectSingleFragmentCPItemsDetail;
import bo.gob.agetic.seguimiento.tools.Util;

import java.util.List;

public class RVItemsAdapter extends RecyclerView.Adapter<RVItemsAdapter.ItemsViewHolder>{


    /**
     * fragmentJump sets these to the id and info of the last tapped entry; they keep their
     * defaults until the first tap.
     */
    public int item_selected = 0;
    /**
     * Nothing in this class sets these; the code that creates the adapter must assign them before
     * a tap, or the detail fragment receives 0.
     */
    public int id_proyecto = 0;
    public int id_supervision = 0;
    public String info = "";

    /**
     * Every ItemsViewHolder constructor assigns this, so it holds the handle made by the most
     * recently created holder.
     */
    DataBase db;
    public List<Items> items;


    public RVItemsAdapter(List<Items>  items){

        this.items = items;
    }

    /**
     * Copies into the existing list instead of replacing it, so the list given to the constructor
     * is changed in place. list must be a different object, because items is cleared before list
     * is read.
     */
    public void newList(List<Items> list){
        this.items.clear();
        this.items.addAll(list);
        this.notifyItemRangeChanged(0, this.items.size());
        this.notifyDataSetChanged();
    }

    /**
     * Appends at the end; after the insertion notice, a full refresh rebinds every visible row.
     */
    public void insertItem(Items item){
        items.add(item);
        this.notifyItemInserted(items.size() - 1);
        this.notifyDataSetChanged();
    }
    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public ItemsViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_row, viewGroup, false);
        ItemsViewHolder pvh = new ItemsViewHolder(v);
        return pvh;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public void onBindViewHolder(final ItemsViewHolder itemsViewHolder, int i) {
        final Items item=items.get(i);

        // Views are recycled, so each bind resets what it changes: the table first gets the iron
        // color, and the item branch below overrides it with white.
        itemsViewHolder._postfix.setVisibility(View.GONE);

        itemsViewHolder._table.setBackgroundColor(
                App.getContext().getResources().getColor(R.color.iron)
        );

        // Before Lollipop, every header and value cell is fixed at 120 pixels wide; from Lollipop
        // on, the layout decides the widths.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            itemsViewHolder.tcol1.setWidth(120);
            itemsViewHolder.tcol2.setWidth(120);
            itemsViewHolder.tcol3.setWidth(120);
            itemsViewHolder.tcol4.setWidth(120);

            itemsViewHolder.col1.setWidth(120);
            itemsViewHolder.col2.setWidth(120);
            itemsViewHolder.col3.setWidth(120);
            itemsViewHolder.col4.setWidth(120);

        }

        // A positive id marks a priced item; zero or a negative id marks a heading row that shows
        // only its name.
        if(item.id > 0) {// One Item

            itemsViewHolder._table.setBackgroundColor(
                App.getContext().getResources().getColor(R.color.white)
            );

            itemsViewHolder._prefix.setVisibility(View.GONE);
            itemsViewHolder._prefix.setText(item.nro_item+"");

            itemsViewHolder._detail.setVisibility(View.VISIBLE);
            itemsViewHolder._name.setText(item.name);
            itemsViewHolder._code.setVisibility(View.GONE);

            itemsViewHolder._name.setVisibility(View.VISIBLE);


            itemsViewHolder.cv.setCardBackgroundColor(
                    App.getContext().getResources().getColor(R.color.white)
            );


            itemsViewHolder.col1.setText(item.measurement);
            itemsViewHolder.col2.setText(""+item.quantity);
            itemsViewHolder.col3.setText(""+item.unit_price);
            // The total is computed at each bind and is not stored; for example, quantity 4 and
            // unit price 2.5 give "10.0".
            itemsViewHolder.col4.setText("" + (item.quantity * item.unit_price));

            itemsViewHolder.tcol1.setVisibility(View.VISIBLE);
            itemsViewHolder.tcol2.setVisibility(View.VISIBLE);
            itemsViewHolder.tcol3.setVisibility(View.VISIBLE);
            itemsViewHolder.tcol4.setVisibility(View.VISIBLE);
            itemsViewHolder.col1.setVisibility(View.VISIBLE);
            itemsViewHolder.col2.setVisibility(View.VISIBLE);
            itemsViewHolder.col3.setVisibility(View.VISIBLE);
            itemsViewHolder.col4.setVisibility(View.VISIBLE);

        }else {// Title

            itemsViewHolder._prefix.setVisibility(View.GONE);
            itemsViewHolder._detail.setVisibility(View.GONE);
            itemsViewHolder._name.setVisibility(View.GONE);
            itemsViewHolder._code.setVisibility(View.VISIBLE);
            itemsViewHolder._code.setText(item.name);


            itemsViewHolder.cv.setCardBackgroundColor(
                    App.getContext().getResources().getColor(R.color.base)
            );

            // Heading rows write the column captions into the value cells but then hide both the
            // caption and value cells, so only the heading text and the base card color show.
            itemsViewHolder.col1.setText("Medida");
            itemsViewHolder.col2.setText("Cantidad");
            itemsViewHolder.col3.setText("Precio U.");
            itemsViewHolder.col4.setText("Total");

            itemsViewHolder.tcol1.setVisibility(View.GONE);
            itemsViewHolder.tcol2.setVisibility(View.GONE);
            itemsViewHolder.tcol3.setVisibility(View.GONE);
            itemsViewHolder.tcol4.setVisibility(View.GONE);
            itemsViewHolder.col1.setVisibility(View.GONE);
            itemsViewHolder.col2.setVisibility(View.GONE);
            itemsViewHolder.col3.setVisibility(View.GONE);
            itemsViewHolder.col4.setVisibility(View.GONE);
        }



        // Heading cards are clickable too, and fragmentJump passes on their id of zero or below.
        itemsViewHolder.cv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fragmentJump(item,view);
            }
        });
    }

    /**
     * An inner, non-static class, so its constructor can assign the adapter's db field.
     */
    public class ItemsViewHolder extends RecyclerView.ViewHolder {

        CardView cv;
        ImageView _icon;
        LinearLayout _detail;
        GridLayout _table;
        TextView _prefix;
        TextView _postfix;
        TextView _name;
        TextView _code;
        TextView _status;

        ImageButton _share;
        ImageButton _upload;
        ImageButton _copy;

        ImageButton _trash;

        TextView col1,col2,col3,col4;
        TextView tcol1,tcol2,tcol3,tcol4;

        ItemsViewHolder(View itemView) {
            super(itemView);
            db = new DataBase(itemView.getContext());
            _table = (GridLayout) itemView.findViewById(R.id.tableLayout);
            _detail = (LinearLayout) itemView.findViewById(R.id.project_detail);

            cv = itemView.findViewById(R.id.cv);
            _prefix = (TextView) itemView.findViewById(R.id.project_prefix);
            _postfix = (TextView) itemView.findViewById(R.id.project_postfix);
            _name = (TextView) itemView.findViewById(R.id.project_name);
            _code = (TextView) itemView.findViewById(R.id.project_code);

            col1 = (TextView) itemView.findViewById(R.id.column1);
            col2 = (TextView) itemView.findViewById(R.id.column2);
            col3 = (TextView) itemView.findViewById(R.id.column3);
            col4 = (TextView) itemView.findViewById(R.id.column4);

            tcol1 = (TextView) itemView.findViewById(R.id.column1t);
            tcol2 = (TextView) itemView.findViewById(R.id.column2t);
            tcol3 = (TextView) itemView.findViewById(R.id.column3t);
            tcol4 = (TextView) itemView.findViewById(R.id.column4t);

        }
    }

    /**
     * Builds the detail fragment from the adapter's current id_proyecto and id_supervision plus
     * the tapped entry's id and info. It replaces R.id.main_project_content with enter/exit
     * animations, and addToBackStack(null) lets back return to this list.
     */
    private void fragmentJump(Items itm,View view) {

        Fragment nextFragment;

        item_selected = itm.id;
        info = itm.info;
        nextFragment = ProjectSingleFragmentCPItemsDetail.newInstance(this.id_proyecto, this.id_supervision,itm.id,itm.info);
        ((AppCompatActivity) Util.getActivity(view)).getSupportFragmentManager()
                .beginTransaction()
                .setCustomAnimations(
                        R.anim.enter_from_right, R.anim.exit_to_left,
                        R.anim.enter_from_left, R.anim.exit_to_right
                )
                .replace(R.id.main_project_content, nextFragment)
                .addToBackStack(null)
                .commit();
    }
}
