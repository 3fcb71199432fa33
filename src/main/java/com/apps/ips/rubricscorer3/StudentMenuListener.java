package com.apps.ips.rubricscorer3;

import android.content.Intent;
import android.view.MenuItem;
import android.widget.PopupMenu;

import java.util.stream.IntStream;

/**
 * Handles the popup menu for the student at position studentIndex in GlobalVar.studentList.
 */
class StudentMenuListener implements PopupMenu.OnMenuItemClickListener {

    final ManageClassroom classroom;
    final int studentIndex;

    StudentMenuListener(ManageClassroom c, int i) {
        classroom = c;
        studentIndex = i;
    } // end constructor


    @Override
    public boolean onMenuItemClick(MenuItem m) {

        // Edit the student
        if (m.getItemId() == 0) {
            // The student's id is sent as "sKey" to pick the record to edit.
            Intent intent = new Intent(classroom, EditStudent.class);
            intent.putExtra("scale", classroom.density);
            intent.putExtra("deviceType", classroom.deviceType);
            intent.putExtra("newStudent", false);
            intent.putExtra("sKey", GlobalVar.studentList.get(studentIndex).id);
            classroom.startActivity(intent);

            // Link to google classroom
        } if(m.getTitle().equals(classroom.getString(R.string.match_student))) {

            // These title checks are separate ifs, so they run even after the id check above has
            // matched.
            classroom.showStudentPicker(studentIndex);

            // Unlink masterList student from a googleclassroom student
        } if(m.getTitle().equals(classroom.getString(R.string.unlink_match))) {

            // Remove student's google id
            GlobalVar.studentList.get(studentIndex).improvements = "";

            // Remove googleclassroomid from database
            classroom.database
                    .getReference("users/" + classroom.auth.getCurrentUser().getUid() +
                            "/masterList/" + GlobalVar.studentList.get(studentIndex).id)
                    .child("classroomId")
                    .removeValue();

            // Find the respective student in the pending records
            int pendingRefsRow = IntStream.range(0, GlobalVar.pendingRefs.size())
                    .filter(x -> GlobalVar.pendingRefs.get(x).id
                            .equals(GlobalVar.studentList.get(studentIndex).id))
                    .findFirst()
                    .orElse(-1);

            // If found them within the available rows, then clear the Google id
            if(pendingRefsRow != -1) {
                GlobalVar.pendingRefs.get(pendingRefsRow).improvements = "";
            }

            // Update and refresh list
            classroom.updateStudentMatches();
            classroom.refreshList();

        }

        return true;

    } // end onMenuItemClick method

} // end class StudentMenuListener
