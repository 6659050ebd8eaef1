/*
 * Fragment that shows one title string in the section_fragment layout. newInstance stores the
 * string in the arguments bundle under ARG_SECTION_TITLE, and onCreateView reads it back and sets
 * it on the title TextView. Instances therefore have to be built through newInstance, because
 * onCreateView reads from getArguments() without a null check.
 */
package bo.gob.agetic.seguimiento.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import bo.gob.agetic.seguimiento.R;
import bo.gob.agetic.seguimiento.entities.Project;

import java.util.List;

public class PlaceholderFragment extends Fragment {

    public static final String ARG_SECTION_TITLE = "section_number";
    private List<Project> projects;
    public static PlaceholderFragment newInstance(String sectionNumber) {
        PlaceholderFragment fragment = new PlaceholderFragment();
        Bundle args = new Bundle();
        args.putString(ARG_SECTION_TITLE, sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The framework uses this empty constructor to recreate the fragment, and the title survives
     * because it lives in the arguments bundle.
     */
    public PlaceholderFragment() {
    }

    public View onCreateView(LayoutInflater inflater,ViewGroup container,Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.section_fragment, container, false);
        String title = getArguments().getString(ARG_SECTION_TITLE);
        TextView txt_title_fragment=(TextView)rootView.findViewById(R.id.title);
        txt_title_fragment.setText(title);
        return rootView;
    }



}
