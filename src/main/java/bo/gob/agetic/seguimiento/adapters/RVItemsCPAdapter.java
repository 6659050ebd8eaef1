/*
 * Shows the measurement records of one work item as cards, one header card or data card per
 * record, and lets the user edit or delete a record. Each Data row carries Data1 to Data6 and
 * Type. Data5 holds a JSON object whose fields fill the description and dimension cells, and
 * calcularValor computes the quantity cell from the unit it looks up for id_item through db. Every
 * view holder constructor sets db, so a handle exists before any bind. Callers set id_proyecto,
 * id_supervision, id_item and info; the edit button passes them to an edit dialog, and the delete
 * button asks for confirmation, writes an ELIMINADO record and removes the row.
 */
package bo.gob.agetic.seguimiento.adapters;

import android.app.Dialog;
import android.os.Build;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import bo.gob.agetic.seguimiento.App;
import bo.gob.agetic.seguimiento.R;
import bo.gob.agetic.seguimiento.entities.Data;
import bo.gob.agetic.seguimiento.entities.DataBase;
import bo.gob.agetic.seguimiento.entities.Items;
import bo.gob.agetic.seguimiento.fragments.ProjectItemEditDialogFragment;
import bo.gob.agetic.seguimiento.tools.Util;

import java.util.List;

import org.json.JSONObject;

public class RVItemsCPAdapter extends RecyclerView.Adapter<RVItemsCPAdapter.ItemsCPViewHolder>{

    /**
     * The code that creates the adapter sets these, and they are read when a button is clicked.
     * id_item also selects the unit that calcularValor and dimensiones use.
     */
    public int id_proyecto = 0;
    public int id_supervision = 0;
    public int id_item = 0;
    public String info = "";
    /**
     * Every ItemsCPViewHolder constructor assigns this, so it is set before onBindViewHolder or
     * the unit lookups run.
     */
    DataBase db;
    public List<Data> items;


    public RVItemsCPAdapter(List<Data>  items){
        this.items = items;
    }

    /**
     * Copies into the existing list instead of replacing it. list must be a different object,
     * because items is cleared before list is read.
     */
    public void newList(List<Data> list){
        this.items.clear();
        this.items.addAll(list);
        this.notifyItemRangeChanged(0, this.items.size());
        this.notifyDataSetChanged();
    }

    public void insertItem(Data item){
        items.add(item);
        this.notifyItemInserted(items.size() - 1);
        this.notifyDataSetChanged();
    }
    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public ItemsCPViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.cm_item_row, viewGroup, false);
        ItemsCPViewHolder pvh = new ItemsCPViewHolder(v);
        return pvh;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    /**
     * The delete handler captures position i and removes that index when the user confirms.
     */
    @Override
    public void onBindViewHolder(final ItemsCPViewHolder itemsCMViewHolder, final int i) {
        final Data item=items.get(i);

        itemsCMViewHolder._status.setText(item.Data1 + "=>" + items.get(i).Data6);
        itemsCMViewHolder._status.setVisibility(View.GONE);

        itemsCMViewHolder._table.setBackgroundColor(
                App.getContext().getResources().getColor(R.color.iron)
        );

        // Before Lollipop, each of the six header cells and six value cells is fixed at 120 pixels
        // wide.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            itemsCMViewHolder.tcol1.setWidth(120);
            itemsCMViewHolder.tcol2.setWidth(120);
            itemsCMViewHolder.tcol3.setWidth(120);
            itemsCMViewHolder.tcol4.setWidth(120);
            itemsCMViewHolder.tcol5.setWidth(120);
            itemsCMViewHolder.tcol6.setWidth(120);

            itemsCMViewHolder.col1.setWidth(120);
            itemsCMViewHolder.col2.setWidth(120);
            itemsCMViewHolder.col3.setWidth(120);
            itemsCMViewHolder.col4.setWidth(120);
            itemsCMViewHolder.col5.setWidth(120);
            itemsCMViewHolder.col6.setWidth(120);
        }

        // Data5 is parsed once per bind, and the same object fills the data cells and the delete
        // dialog's description.
        final JSONObject _datos = Util.getJSON(item.Data5);
        Log.v("OBJETO",_datos.toString());

        // Data6 must be non-null; ACTIVO records get a blue name.
        if( item.Data6.equals("ACTIVO") ){
            itemsCMViewHolder._name.setTextColor(
                    App.getContext().getResources().getColor(R.color.blue)
            );
        }

        // Type must be non-null; a non-empty Type marks a data record and an empty one marks a
        // header card.
        if( !item.Type.equals("") ) {

            itemsCMViewHolder._table.setBackgroundColor(
                    App.getContext().getResources().getColor(R.color.white)
            );
            itemsCMViewHolder.cv.setCardBackgroundColor(
                    App.getContext().getResources().getColor(R.color.white)
            );

            // Recycled header views hide these, so show them again for data rows
            itemsCMViewHolder._name.setVisibility(View.VISIBLE);
            itemsCMViewHolder._edit.setVisibility(View.VISIBLE);
            itemsCMViewHolder._trash.setVisibility(View.VISIBLE);

            // If a dimension is not a number, calcularValor throws; the exception is caught here,
            // col6 is emptied, and the visibility steps below still run.
            try {

                itemsCMViewHolder._name.setText(_datos.optString("descripcion"));
                itemsCMViewHolder.col1.setText(_datos.optString("cantidad"));
                // factor_forma is read as an int, so a missing or non-numeric value shows as 0.
                itemsCMViewHolder.col2.setText("" + _datos.optInt("factor_forma"));
                itemsCMViewHolder.col3.setText(_datos.optString("largo"));
                itemsCMViewHolder.col4.setText(_datos.optString("ancho"));
                itemsCMViewHolder.col5.setText(_datos.optString("alto"));

                // cantidad is read as a double and is NaN when missing; the three dimensions are
                // passed as strings and parsed inside calcularValor.
                String result = calcularValor(_datos.optDouble("cantidad"),_datos.optString("largo"),_datos.optString("ancho"),_datos.optString("alto") );
                itemsCMViewHolder.col6.setText(result);

            } catch (Exception e) {
                itemsCMViewHolder.col6.setText("");

            }

            itemsCMViewHolder.tcol1.setVisibility(View.VISIBLE);
            itemsCMViewHolder.tcol2.setVisibility(View.VISIBLE);
            itemsCMViewHolder.tcol3.setVisibility(View.VISIBLE);
            itemsCMViewHolder.tcol4.setVisibility(View.VISIBLE);
            itemsCMViewHolder.tcol5.setVisibility(View.VISIBLE);
            itemsCMViewHolder.tcol6.setVisibility(View.VISIBLE);
            // In data cards the seventh header cell is invisible but keeps its space; header cards
            // remove it entirely.
            itemsCMViewHolder.tcol7.setVisibility(View.INVISIBLE);
            itemsCMViewHolder.col1.setVisibility(View.VISIBLE);
            itemsCMViewHolder.col2.setVisibility(View.VISIBLE);
            itemsCMViewHolder.col3.setVisibility(View.VISIBLE);
            itemsCMViewHolder.col4.setVisibility(View.VISIBLE);
            itemsCMViewHolder.col5.setVisibility(View.VISIBLE);
            itemsCMViewHolder.col6.setVisibility(View.VISIBLE);

        }else {

            // Header cards show only the base card color. Name, status and every cell are hidden,
            // and edit and delete are set invisible, so they take no taps but still hold their
            // space.
            itemsCMViewHolder.cv.setCardBackgroundColor(
                    App.getContext().getResources().getColor(R.color.base)
            );


            itemsCMViewHolder._name.setVisibility(View.GONE);
            itemsCMViewHolder._status.setVisibility(View.GONE);
            itemsCMViewHolder._edit.setVisibility(View.INVISIBLE);
            itemsCMViewHolder._trash.setVisibility(View.INVISIBLE);

            itemsCMViewHolder.col1.setText(item.Data1);
            itemsCMViewHolder.col2.setText(item.Data2);
            itemsCMViewHolder.col3.setText(item.Data3);
            itemsCMViewHolder.col4.setText(item.Data4);

            itemsCMViewHolder.tcol1.setVisibility(View.GONE);
            itemsCMViewHolder.tcol2.setVisibility(View.GONE);
            itemsCMViewHolder.tcol3.setVisibility(View.GONE);
            itemsCMViewHolder.tcol4.setVisibility(View.GONE);
            itemsCMViewHolder.tcol5.setVisibility(View.GONE);
            itemsCMViewHolder.tcol6.setVisibility(View.GONE);
            itemsCMViewHolder.tcol7.setVisibility(View.GONE);
            itemsCMViewHolder.col1.setVisibility(View.GONE);
            itemsCMViewHolder.col2.setVisibility(View.GONE);
            itemsCMViewHolder.col3.setVisibility(View.GONE);
            itemsCMViewHolder.col4.setVisibility(View.GONE);
            itemsCMViewHolder.col5.setVisibility(View.GONE);
            itemsCMViewHolder.col6.setVisibility(View.GONE);
        }

        // The listener reads the adapter's fields at click time, not at bind time. Data1 must
        // parse as an integer, or parseInt throws NumberFormatException.
        itemsCMViewHolder._edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FragmentManager fm = ((FragmentActivity)Util.getActivity(view)).getSupportFragmentManager();
                ProjectItemEditDialogFragment alertDialog = new ProjectItemEditDialogFragment();
                alertDialog.info = info;
                alertDialog.id_proyecto = id_proyecto;
                alertDialog.id_item = id_item;
                alertDialog.id_supervision = id_supervision;
                alertDialog.id_computo_metrico = Integer.parseInt(item.Data1);
                alertDialog.codigo = item.Data2;
                alertDialog.show(fm, "fragment_alert");
            }
        });


        itemsCMViewHolder._trash.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The confirmation uses the section_confirmation layout, and its description names
                // the record from the JSON parsed at bind time.
                final Dialog dialog = new Dialog(view.getContext());
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.section_confirmation);


                // The button found by btn_aceptar is stored in cancelar and performs the delete
                // below; the one found by btn_cancelar is stored in aceptar and only dismisses the
                // dialog.
                Button cancelar = (Button) dialog.findViewById(R.id.btn_aceptar);
                Button aceptar = (Button) dialog.findViewById(R.id.btn_cancelar);
                TextView description = (TextView) dialog.findViewById(R.id.description);
                TextView mensaje = (TextView) dialog.findViewById(R.id.mensaje);
                mensaje.setText(App.getContext().getResources().getString(R.string.dialog_alert_delete));
                description.setText("Eliminar: " + _datos.optString("descripcion"));

                aceptar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

                cancelar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Mark the record as deleted locally and drop it from the list
                        JSONObject __datos = Util.getJSON(item.Data5);
                        try {
                            // If putOpt throws, the exception is ignored and the JSON keeps its
                            // old estado, while the status argument below is still ELIMINADO.
                            __datos.putOpt("estado", "ELIMINADO");
                        } catch (Exception e) {
                        }

                        // The delete is stored as a computo metrico record with id_supervision,
                        // id_item, the integer from Data1, the code from Data2, status ELIMINADO
                        // and the updated JSON.
                        db.newComputoMetrico(id_supervision,
                                id_item,
                                Integer.parseInt(item.Data1),
                                item.Data2,
                                "ELIMINADO",
                                __datos.toString()
                        );
                        // Removes the position captured at bind time, then refreshes the whole
                        // list.
                        items.remove(i);
                        notifyItemRemoved(i);
                        notifyDataSetChanged();

                        dialog.dismiss();
                    }
                });
                dialog.show();
            }
        });
    }

    /**
     * Builds a dimension label from the unit of id_item: m gives l, m2 gives l x h, m3 gives l x h
     * x a in that order, and any other unit gives an empty string. For example, m2 with l "3" and
     * h "2" gives "3x2".
     */
    public String dimensiones(String l,String a,String h){
        String valor = "";
        final Items nitem = db.getItem(id_item);
        switch (nitem.measurement) {
            case "m":
                valor = l;
                break;
            case "m2":
                valor = l + "x" + h;
                break;
            case "m3":
                valor = l + "x" + h + "x" + a;
                break;
        }
        return valor;
    }

    /**
     * Multiplies the dimensions the unit needs and scales the result by cantidad: m uses l, m2
     * uses l times h, m3 uses l times a times h, and any other unit leaves valor at 0.0. For
     * example, m2 with cantidad 2, l "3" and h "1.5" gives 3 × 1.5 × 2 = "9.0". A blank or
     * non-numeric dimension throws NumberFormatException, which onBindViewHolder catches.
     */
    public String calcularValor(Double cantidad,String l,String a,String h){
        Double valor = 0.0;
        final Items nitem = db.getItem(id_item);
        switch (nitem.measurement) {
            case "m":
                valor = Double.parseDouble(l);
                break;
            case "m2":
                valor = (Double.parseDouble(l) * Double.parseDouble(h));
                break;
            case "m3":
                valor =(Double.parseDouble(l) * Double.parseDouble(a) * Double.parseDouble(h));
                break;
        }
        return "" + (valor * cantidad);
    }

    /**
     * An inner, non-static class, so its constructor can assign the adapter's db field that the
     * unit lookups and the delete write use.
     */
    public class ItemsCPViewHolder extends RecyclerView.ViewHolder {

        CardView cv;
        ImageView _icon;
        LinearLayout _detail;
        GridLayout _table;
        TextView _prefix;
        TextView _name;
        TextView _status;
        
        ImageButton _edit;
        ImageButton _trash;
        ImageButton _copy;
        ImageButton _share;

        TextView col1,col2,col3,col4,col5,col6;
        TextView tcol1,tcol2,tcol3,tcol4,tcol5,tcol6,tcol7;

        ItemsCPViewHolder(View itemView) {
            super(itemView);
            db = new DataBase(itemView.getContext());
            _table = (GridLayout) itemView.findViewById(R.id.tableLayout);
            
            cv = itemView.findViewById(R.id.cv);
            _name = (TextView) itemView.findViewById(R.id.description);
            _status = (TextView) itemView.findViewById(R.id.status);

            col1 = (TextView) itemView.findViewById(R.id.column1);
            col2 = (TextView) itemView.findViewById(R.id.column2);
            col3 = (TextView) itemView.findViewById(R.id.column3);
            col4 = (TextView) itemView.findViewById(R.id.column4);
            col5 = (TextView) itemView.findViewById(R.id.column5);
            col6 = (TextView) itemView.findViewById(R.id.column6);

            tcol1 = (TextView) itemView.findViewById(R.id.column1t);
            tcol2 = (TextView) itemView.findViewById(R.id.column2t);
            tcol3 = (TextView) itemView.findViewById(R.id.column3t);
            tcol4 = (TextView) itemView.findViewById(R.id.column4t);
            tcol5 = (TextView) itemView.findViewById(R.id.column5t);
            tcol6 = (TextView) itemView.findViewById(R.id.column6t);
            tcol7 = (TextView) itemView.findViewById(R.id.column7t);

            _edit = (ImageButton) itemView.findViewById(R.id.btn_edit);
            _trash = (ImageButton) itemView.findViewById(R.id.btn_remove);

        }
    }
}
