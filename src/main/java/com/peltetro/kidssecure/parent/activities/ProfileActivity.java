/*
 * Shows the profile of the selected student in a set of text views. The student id comes from the
 * shared `AttendanceStore`, falling back to the first stored student when the current id is
 * unusable. If no student can be found, the views keep their layout defaults.
 */
package com.peltetro.kidssecure.parent.activities;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.common.model.AttendanceStore;
import app.common.model.Student;

import com.peltetro.kidssecure.R;

/**
 * Displays profile information of the student to the user
 */

public class ProfileActivity extends AppCompatActivity {

    public Context context;

    public AttendanceStore students;
    public int studentId;
    public Student student;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);

        context = this;
        String username = context.getSharedPreferences("RURKidsSecure", Context.MODE_PRIVATE).getString("username", "");
        SharedPreferences prefs = context.getSharedPreferences(username, Context.MODE_PRIVATE);

        students = AttendanceStore.getInstance(context);

        // Get student id
        studentId = students.currentStudentId;
        // The fallback applies when the id is non-positive or not among the stored ids. With an
        // empty store the original id is kept and the lookup below may return null.
        if(studentId <= 0 || !students.getStudentIds().contains(studentId)){
            if(students.getStudentIds().size() > 0){
                studentId = students.getStudentIds().get(0);
            }
        }

        student = students.getStudent(studentId);
        // Returning here leaves every field with its layout text.
        if(student == null) return;

        // Now set the fields
        ((TextView) findViewById(R.id.profile_student_name)).setText(student.name);
        ((TextView) findViewById(R.id.profile_contact)).setText((String.valueOf(student.contact)));
        ((TextView) findViewById(R.id.profile_class)).setText(student.className);
        ((TextView) findViewById(R.id.profile_roll_number)).setText(student.rollNumber);
        ((TextView) findViewById(R.id.profile_admission_number)).setText(student.admissionNumber);
        ((TextView) findViewById(R.id.profile_route_number)).setText(student.details.routeNumber);
        ((TextView) findViewById(R.id.profile_class_teacher)).setText(student.classTeacher);
        ((TextView) findViewById(R.id.profile_school_name)).setText(students.settings.schoolName);
    }
}
