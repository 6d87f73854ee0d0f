/*
 * Shows students in a RecyclerView for attendance. Each row is a card with the student's name,
 * class and admission number, and the card colour comes from the student's attendance status. Each
 * row position goes through indices to a slot, and that slot is used in both the store's student
 * id list and the statuses array, so the two must stay aligned. The adapter keeps the caller's
 * list and array objects as they are, so the caller's later changes appear on the next bind.
 */
package app.attendance.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import app.common.model.AttendanceStore;
import app.common.model.Student;

import com.peltetro.kidssecure.R;

import java.util.ArrayList;

public class StudentAttendanceAdapter extends RecyclerView.Adapter<StudentAttendanceAdapter.StudentAttendanceViewHolder> {
    public Context context;
    /**
     * Each entry is a slot index into both AttendanceStore.getStudentIds() and statuses, not a
     * student id, and the list size is the row count.
     */
    public ArrayList<Integer> indices;
    /**
     * Status per slot: 0 shows white, 1 yellow, 2 green, and any other value white.
     */
    public int[] statuses;

    public StudentAttendanceAdapter(
        final Context context,
        final ArrayList<Integer> idList,
        final int[] attendanceStatuses
    ) {
        this.context = context;
        this.indices = idList;
        this.statuses = attendanceStatuses;
    }

    @Override
    public int getItemCount() {
        return indices.size();
    }

    @Override
    @SuppressLint("SetTextI18n")
    public void onBindViewHolder(final StudentAttendanceViewHolder holder, final int position) {
        // Any failure, such as an index out of range or a null Student for an unknown id, is only
        // printed, and a recycled row then keeps the text and colour it last showed.
        try {
            AttendanceStore store = AttendanceStore.getInstance(context);
            // Lookup goes position to slot through indices, then slot to student id through the
            // store's list, then id to Student. For example, position 0 with indices [3] reads the
            // fourth stored id and statuses[3].
            Student student = store.getStudent(store.getStudentIds().get(indices.get(position)));
            int status = statuses[indices.get(position)];
            // The cases pass opaque ARGB ints: 0xFFFFFFFF is white, 0xFFFFFF00 yellow and
            // 0xFF00FF00 green.
            switch(status) {
                case 0:
                    holder.cardView.setCardBackgroundColor(0xFFFFFFFF);
                    break;
                case 1:
                    holder.cardView.setCardBackgroundColor(0xFFFFFF00);
                    break;
                case 2:
                    holder.cardView.setCardBackgroundColor(0xFF00FF00);
                    break;
                default:
                    holder.cardView.setCardBackgroundColor(0xFFFFFFFF);
                    break;
            }
            holder.nameView.setText(student.name);
            holder.classView.setText("Class: " + student.className);
            holder.admissionView.setText("Admission No: " + student.admissionNumber);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    @Override
    public StudentAttendanceViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        // Inflating with attachToRoot false leaves the RecyclerView to attach the row itself.
        final View view = LayoutInflater.from(parent.getContext())
            .inflate(R.layout.students_attendance_list_item, parent, false);
        return new StudentAttendanceViewHolder(view);
    }

    /**
     * Finds the card and the three text views once per row view, so binding only sets values.
     */
    public class StudentAttendanceViewHolder extends RecyclerView.ViewHolder {
        public TextView nameView, classView, admissionView;
        public CardView cardView;

        public StudentAttendanceViewHolder(final View root) {
            super(root);
            cardView = root.findViewById(R.id.attendance_list_card);
            nameView = root.findViewById(R.id.attendance_list_student_name);
            classView = root.findViewById(R.id.attendance_list_student_class);
            admissionView = root.findViewById(R.id.attendance_list_student_admission_number);
        }
    }
}
