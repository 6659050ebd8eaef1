/*
 * Shows a list of projects as cards and opens a project's detail screen when a card is tapped. The
 * adapter holds the project list by reference. onBindViewHolder fills each card from the project
 * at its position and attaches a click handler that calls fragmentJump. fragmentJump picks the
 * detail fragment by the project's status and swaps it into the activity's main content area with
 * a back-stack entry, so the back button returns to the list.
 */
package bo.gob.agetic.seguimiento.adapters;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import bo.gob.agetic.seguimiento.App;
import bo.gob.agetic.seguimiento.R;
import bo.gob.agetic.seguimiento.entities.Project;
import bo.gob.agetic.seguimiento.fragments.ProjectSingleFragment;
import bo.gob.agetic.seguimiento.fragments.ProjectSingleFragmentCP;
import bo.gob.agetic.seguimiento.tools.Util;

import java.util.List;

public class RVAdapter extends RecyclerView.Adapter<RVAdapter.ProjectViewHolder>{

    List<Project> projects;

    public RVAdapter(List<Project> projects){
        this.projects = projects;
    }

    /**
     * Replaces the reference instead of copying it, so the adapter then shares the caller's list;
     * the full refresh rebinds every visible row.
     */
    public void newList(List<Project> list){
        this.projects = list;
        this.notifyDataSetChanged();
    }

    /**
     * Appends to the end of the shared list; the insertion notice for index size-1 is followed by
     * a full refresh that rebinds every row.
     */
    public void insertItem(Project item){
        projects.add(item);
        this.notifyItemInserted(projects.size() - 1);
        this.notifyDataSetChanged();
    }
    @Override
    public int getItemCount() {
        return projects.size();
    }

    @Override
    public ProjectViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.project_row, viewGroup, false);
        ProjectViewHolder pvh = new ProjectViewHolder(v);
        return pvh;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public void onBindViewHolder(final ProjectViewHolder projectViewHolder, int i) {
        final Project item=projects.get(i);

        // The first character of the name is the card's badge, so name must be non-empty, because
        // substring(0,1) throws on an empty string.
        projectViewHolder._prefix.setText(projects.get(i).name.substring(0,1));
        projectViewHolder._name.setText(projects.get(i).name);
        projectViewHolder._code.setText(projects.get(i).code);

        // The label is the project_supervision_nro string resource with the project's postfix
        // appended directly, with no separator.
        projectViewHolder._postfix.setText(
                App.getContext().getResources().getString(R.string.project_supervision_nro)+
                        projects.get(i).postfix
        );

        // item is captured when the row is bound, so a tap opens the project this holder showed at
        // its last bind.
        projectViewHolder.cv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fragmentJump(item,view);
            }
        });
    }

    public static class ProjectViewHolder extends RecyclerView.ViewHolder {
        CardView cv;
        TextView _name;
        TextView _code;
        TextView _prefix;
        TextView _postfix;

        ProjectViewHolder(View itemView) {
            super(itemView);
            cv = itemView.findViewById(R.id.cv);
            _name = itemView.findViewById(R.id.project_name);
            _code = itemView.findViewById(R.id.project_code);
            _prefix = itemView.findViewById(R.id.project_prefix);
            _postfix = itemView.findViewById(R.id.project_postfix);
        }
    }

    /**
     * Replaces R.id.main_content in the activity that owns view; addToBackStack makes the back
     * button bring the list back.
     */
    private void fragmentJump(Project item,View view) {

        Bundle bundle;
        Fragment nextFragment;

        bundle = new Bundle();
        // status must be non-null. REGISTRO_PLANILLA_FDI projects open the CP fragment with
        // enter/exit animations and an unnamed back-stack entry; every other status opens
        // ProjectSingleFragment under tag FFoto and back-stack name B_C, with no custom
        // animations.
        if(  item.status.equals("REGISTRO_PLANILLA_FDI") ) {
            bundle.putInt("id_proyecto", item.id);
            nextFragment = ProjectSingleFragmentCP.newInstance(item.id);
            nextFragment.setArguments(bundle);
            ((AppCompatActivity)Util.getActivity(view)).getSupportFragmentManager()
                    .beginTransaction()
                    .setCustomAnimations(
                            R.anim.enter_from_right, R.anim.exit_to_left,
                            R.anim.enter_from_left, R.anim.exit_to_right
                    )
                    .replace(R.id.main_content, nextFragment)
                    .addToBackStack(null)
                    .commit();

        }else {
            bundle.putInt("id_proyecto", item.id);
            nextFragment = ProjectSingleFragment.newInstance(item.id);
            nextFragment.setArguments(bundle);
            ((AppCompatActivity) Util.getActivity(view)).getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.main_content, nextFragment, "FFoto").addToBackStack("B_C")
                    .commit();
        }
    }
}
