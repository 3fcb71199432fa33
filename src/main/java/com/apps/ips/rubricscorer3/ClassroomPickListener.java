package com.apps.ips.rubricscorer3;

import android.content.DialogInterface;

import java.util.stream.IntStream;

/**
 * Links the student at position studentIndex to the Google id chosen in the picker dialog.
 */
class ClassroomPickListener implements DialogInterface.OnClickListener {

    final ManageClassroom classroom;
    final int studentIndex;


    // Class constructor
    ClassroomPickListener(ManageClassroom c, int i) {

        classroom = c;
        studentIndex = i;

    } // end constructor method


    // Add student Id from Google and push it to the database
    @Override
    public void onClick(DialogInterface dialog, int which) {

        // Add googleclassroom id to local memory
        GlobalVar.studentList.get(studentIndex).improvements =
                classroom.googleStudentIds[which];

        // Add googleclassroom id to realtime database
        classroom.database
                .getReference("users/" + classroom.auth.getCurrentUser().getUid() +
                        "/masterList/" + GlobalVar.studentList.get(studentIndex).id)
                .child("classroomId")
                .setValue(classroom.googleStudentIds[which]);

        // Find the respective student in the pending records
        int pendingRefsRow = IntStream.range(0, GlobalVar.pendingRefs.size())
                .filter(x -> GlobalVar.pendingRefs.get(x).id
                        .equals(GlobalVar.studentList.get(studentIndex).id))
                .findFirst()
                .orElse(-1);

        // If found them within the available rows, then apply the Google id
        if(pendingRefsRow != -1) {
            GlobalVar.pendingRefs.get(pendingRefsRow).improvements =
                    classroom.googleStudentIds[which];
        }

        // Update and refresh list
        classroom.updateStudentMatches();
        classroom.refreshList();

    } // end onClick method


} // end class ClassroomPickListener
