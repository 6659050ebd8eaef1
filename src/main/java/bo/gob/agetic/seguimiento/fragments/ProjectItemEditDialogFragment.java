/*
 * Full-screen dialog for entering one measurement entry of an item, which is stored through
 * DataBase as a JSON string. The public id fields, codigo and info must be set before the view is
 * created, because onCreateView uses them to load the item, show only the dimension inputs its
 * unit needs, and prefill the inputs from an existing entry. Saving rebuilds the JSON from the
 * inputs and adds values computed by calcularVolumen and calcularValor. It then either updates the
 * entry under codigo or inserts a new one under a fresh UUID. Saving and cancelling both dismiss
 * the dialog, and onDismiss then replaces the main project content with the item detail fragment.
 */
package bo.gob.agetic.seguimiento.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import bo.gob.agetic.seguimiento.R;
import bo.gob.agetic.seguimiento.entities.Data;
import bo.gob.agetic.seguimiento.entities.DataBase;
import bo.gob.agetic.seguimiento.entities.Items;
import bo.gob.agetic.seguimiento.tools.Util;

import java.util.UUID;

import org.json.JSONObject;

public class ProjectItemEditDialogFragment extends DialogFragment{

    View rootView;
    DataBase db;
    /**
     * These public inputs are read in onCreateView, the save handler and onDismiss, and no
     * arguments bundle carries them, so they must be assigned before the dialog is shown.
     */
    public int id_proyecto = 0;
    public int id_supervision = 0;
    public int id_item = 0;
    /**
     * Together with codigo, this selects the stored entry to load. When no stored entry matches,
     * saving creates a new one.
     */
    public int id_computo_metrico = 0;
    /**
     * After a first save, this is replaced by the new entry's UUID.
     */
    public String codigo = "";
    public String info = "";
    /**
     * Placeholder until onCreateView loads the real item by id_item. Its measurement drives every
     * unit switch in this class.
     */
    public Items _item = new Items();
    /**
     * JSON being edited. It is filled from the stored entry, so keys that the save handler never
     * writes are kept on update.
     */
    JSONObject computo=new JSONObject();
    Button btn_cancelar;
    Button btn_guardar;

    TextView item_description;
    TextView description;
    TextView cantidad;
    TextView largo;
    TextView ancho;
    TextView alto;
    TextView factor;
    TextInputLayout factorLayout;
    TextInputLayout anchoLayout;
    TextInputLayout altoLayout;
    TextInputLayout largoLayout;
    TextInputLayout descriptionLayout;
    TextInputLayout cantidadLayout;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setStyle has to run before the dialog is created, which is why it is called here and not
        // in onCreateView.
        setStyle(DialogFragment.STYLE_NORMAL, R.style.AppTheme_DialogFullScreen);
    }

    public void onStart() {
        super.onStart();

        // safety check
        Dialog dialog = getDialog();
        if (dialog != null) {
            int width = ViewGroup.LayoutParams.MATCH_PARENT;
            int height = ViewGroup.LayoutParams.WRAP_CONTENT;
            // Runs in onStart because the dialog window exists by then. The window takes the full
            // width and only the height its content needs.
            dialog.getWindow().setLayout(width, height);
        }
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        rootView = inflater.inflate(R.layout.section_single_project_cp_item_edit, container, false);
        this.getDialog().setTitle("Simple Dialog");

        // A new DataBase is built from the view's context each time the view is created.
        db = new DataBase(rootView.getContext());
        // Starts from an empty object so that values from an earlier view do not carry over.
        computo = new JSONObject();
        _item = db.getItem(id_item);
        item_description = (TextView) rootView.findViewById(R.id.item_description);
        description = (TextView) rootView.findViewById(R.id.description);
        cantidad = (TextView) rootView.findViewById(R.id.cantidad);
        largo = (TextView) rootView.findViewById(R.id.largo);
        ancho = (TextView) rootView.findViewById(R.id.ancho);
        alto = (TextView) rootView.findViewById(R.id.alto);
        factor = (TextView) rootView.findViewById(R.id.factor);
        factorLayout = (TextInputLayout) rootView.findViewById(R.id.factorLayout);
        anchoLayout = (TextInputLayout) rootView.findViewById(R.id.anchoLayout);
        altoLayout = (TextInputLayout) rootView.findViewById(R.id.altoLayout);
        largoLayout = (TextInputLayout) rootView.findViewById(R.id.largoLayout);
        // The heading shows the name with its unit, e.g. name Wall with unit m2 shows "Wall (m2)".
        item_description.setText(_item.name+" ("+_item.measurement+")");

        // "m" shows only largo; "m2" hides ancho, leaving largo, alto and factor; "m3" shows every
        // dimension; any other unit hides them all, leaving description and cantidad.
        switch (_item.measurement) {
            case "m":
                factorLayout.setVisibility(View.GONE);
                anchoLayout.setVisibility(View.GONE);
                altoLayout.setVisibility(View.GONE);
                break;
            case "m2":
                anchoLayout.setVisibility(View.GONE);
                break;
            case "m3":
                break;
            default:
                factorLayout.setVisibility(View.GONE);
                anchoLayout.setVisibility(View.GONE);
                altoLayout.setVisibility(View.GONE);
                largoLayout.setVisibility(View.GONE);
                break;
        }

        // This is loaded here only to prefill the inputs. The save handler fetches it again to
        // decide between update and insert.
        Data computoMetrico=db.getComputoMetrico(id_computo_metrico, codigo);
        // A non-empty Data3 marks an existing entry, whose JSON text is in Data5. optString gives
        // "" for missing keys, so a key removed for the unit leaves its field blank.
        if(!computoMetrico.Data3.equals("")){
            computo=Util.getJSON(computoMetrico.Data5);
            Log.v("OBJETO", computo.toString());
            description.setText(computo.optString("descripcion"));
            largo.setText(computo.optString("largo"));
            ancho.setText(computo.optString("ancho"));
            alto.setText(computo.optString("alto"));
            factor.setText(computo.optString("factor_forma"));
            cantidad.setText(computo.optString("cantidad"));
        }

        btn_guardar = (Button) rootView.findViewById(R.id.btn_guardar);
        btn_guardar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Re-read at click time so that the choice between update and insert follows the
                // stored state, not the state when the view was created.
                Data computoMetrico = db.getComputoMetrico(id_computo_metrico, codigo);

                try {
                    // Every dimension is written first, and the unit switch below then removes the
                    // ones that do not apply.
                    computo.putOpt("descripcion", description.getText().toString());
                    computo.putOpt("largo", largo.getText().toString());
                    computo.putOpt("ancho", ancho.getText().toString());
                    computo.putOpt("alto", alto.getText().toString());
                    // area and volumen both get the calcularVolumen result. The switch keeps area
                    // only for m2 and m3, and keeps volumen for m, m3 and any other unit. Parsing
                    // happens here, so a non-numeric dimension that the unit uses fails before
                    // anything is saved.
                    computo.putOpt("area", calcularVolumen(largo.getText().toString(), ancho.getText().toString(), alto.getText().toString()));
                    computo.putOpt("volumen", calcularVolumen(largo.getText().toString(), ancho.getText().toString(), alto.getText().toString()));
                    computo.putOpt("factor_forma", factor.getText().toString());
                    // Drop the keys that do not apply to the item's unit of measurement
                    switch (_item.measurement) {
                        case "m":
                            computo.remove("factor_forma");
                            computo.remove("ancho");
                            computo.remove("alto");
                            computo.remove("area");
                            break;
                        case "m2":
                            computo.remove("ancho");
                            computo.remove("volumen");
                            break;
                        case "m3":

                            break;
                        default:
                            computo.remove("factor_forma");
                            computo.remove("largo");
                            computo.remove("ancho");
                            computo.remove("alto");
                            computo.remove("area");
                            break;
                    }
                    computo.putOpt("cantidad", cantidad.getText().toString());
                    // cantidad_parcial is the unit measure times cantidad, e.g. m3 with largo 3,
                    // ancho 2, alto 0.5 and cantidad 2 gives "6.0". A blank or non-numeric field
                    // throws here, and the entry is not saved.
                    computo.putOpt("cantidad_parcial", calcularValor(Double.parseDouble(cantidad.getText().toString()), largo.getText().toString(), ancho.getText().toString(), alto.getText().toString()));
                }catch (Exception ex){
                    Log.v("JSON exception" ,ex.getMessage());
                    Toast.makeText(getContext(), "INGRESE VALORES NUMERICOS EN CANTIDAD Y MEDIDAS", Toast.LENGTH_SHORT).show();
                    // Returning here leaves the dialog open with the inputs unchanged, so the
                    // values can be corrected.
                    return;
                }
                // Existing entry: it is overwritten under its current codigo with status
                // ACTUALIZADO.
                if(!computoMetrico.Data3.equals("")){
                    Util.getJSON(computoMetrico.Data5);
                    db.newComputoMetrico(id_supervision, id_item, id_computo_metrico, codigo, "ACTUALIZADO", computo.toString());
                    dismiss();
                }else{
                    // New entry: a random UUID becomes its code, and the JSON also gets the item
                    // and supervision ids plus orden 0.
                    String uid = UUID.randomUUID().toString();
                    try{
                        computo.putOpt("fid_item", id_item);
                        computo.putOpt("fid_supervision", id_supervision);
                        computo.putOpt("orden", 0);
                    }catch (Exception ex){}
                    db.newComputoMetrico(id_supervision, id_item, id_computo_metrico, uid, "ACTUALIZADO", computo.toString());
                    // The new code is kept so that this instance now refers to the stored entry.
                    codigo = uid;
                    dismiss();
                }
            }
        });
        btn_cancelar = (Button) rootView.findViewById(R.id.btn_cancelar);
        // Cancel button click handler
        btn_cancelar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing is written here, but onDismiss still reloads the item detail.
                dismiss();
            }
        });

        return rootView;
    }

    /**
     * Runs after every dismissal, whether the entry was saved or cancelled. It swaps
     * main_project_content for a new ProjectSingleFragmentCPItemsDetail built from the same
     * project, supervision and item ids and info, so the detail view is rebuilt from stored data.
     * The host activity must be an AppCompatActivity with that container.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        Log.v("DIALOGO","DESTRUIDO");
        Fragment newFragment = ProjectSingleFragmentCPItemsDetail.newInstance(id_proyecto, id_supervision, id_item ,info);
        AppCompatActivity p=(AppCompatActivity)getActivity();
        p.getSupportFragmentManager().beginTransaction().replace(R.id.main_project_content, newFragment).commit();
    }

    /**
     * Multiplies the unit measure by cantidad and returns the product as text. For m it uses
     * largo, for m2 largo times alto with ancho ignored, and for m3 all three. Any other unit
     * counts as 1, so cantidad 4 gives "4.0". For m2 with largo 4, alto 2.5 and cantidad 3, 4 ×
     * 2.5 = 10 and 10 × 3 gives "30.0". Text that cannot be parsed in a dimension the unit uses
     * throws NumberFormatException.
     */
    public String calcularValor (Double cantidad, String largo, String ancho, String alto) {
        Double resultado = 0.00;

        switch (_item.measurement) {
            case "m":   resultado = Double.parseDouble(largo); break;
            case "m2":  resultado = Double.parseDouble(largo) * Double.parseDouble(alto); break;
            case "m3":  resultado = Double.parseDouble(largo) * Double.parseDouble(ancho) * Double.parseDouble(alto); break;
            default: resultado = 1.00; break;
        }

        return ""+(resultado * cantidad);
    }

    /**
     * Uses the same unit rules as calcularValor but without cantidad. Any other unit parses
     * nothing and yields "0.0", so blank hidden fields do not fail. For m with largo "2.5" it
     * returns "2.5", and for m3 with 3, 2 and 0.5 it returns "3.0".
     */
    public String calcularVolumen (String largo, String ancho, String alto) {
        Double resultado = 0.00;

        switch (_item.measurement) {
            case "m":   resultado = Double.parseDouble(largo); break;
            case "m2":  resultado = Double.parseDouble(largo) * Double.parseDouble(alto); break;
            case "m3":  resultado = Double.parseDouble(largo) * Double.parseDouble(ancho) * Double.parseDouble(alto); break;
            default: resultado = 0.00; break;
        }

        return ""+resultado;
    }
}
