/*
 * An in-memory store of students, route timetables and collected locations. Callers that use
 * getInstance share one object. Students are kept by id and, when they carry a card tag, also by
 * tagId, and putStudent updates both maps. Write methods and getInstance synchronize, while
 * getStudent and getStudentIds read without the lock.
 */
package app.common.model;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

public class AttendanceStore {
    public ConcurrentHashMap<Integer, Student> students = new ConcurrentHashMap<>();
    public ConcurrentHashMap<Long, Student> studentsByTagId = new ConcurrentHashMap<>();
    public ConcurrentHashMap<Integer, MapMarker[]> timetables = new ConcurrentHashMap<>();
    public ArrayList<GeoPoint> locations = new ArrayList<>();
    /**
     * Static, so all instances share it, and each constructor call replaces it with an empty list.
     */
    public static ArrayList<Integer> studentIds;
    /**
     * -1 when the user's preferences hold no current_student entry.
     */
    public int currentStudentId;
    public Settings settings;
    public static AttendanceStore instance = null;

    public AttendanceStore(Context context) {
        studentIds = new ArrayList<>();
        settings = new Settings();
        SharedPreferences appPrefs = context.getSharedPreferences("RURKidsSecure", Context.MODE_PRIVATE);
        // The per-user preferences file is named by the username saved in the app-wide file, so
        // the current student is remembered separately for each user.
        SharedPreferences userPrefs = context.getSharedPreferences(appPrefs.getString("username", ""), Context.MODE_PRIVATE);
        currentStudentId = userPrefs.getInt("current_student", -1);
    }

    /**
     * Creates the instance on the first call only, and later calls ignore their context. The
     * static synchronized method locks the class, so two threads cannot both create one.
     */
    public synchronized static AttendanceStore getInstance(Context context) {
        if (instance == null) {
            instance = new AttendanceStore(context);
        }
        return instance;
    }

    public synchronized ArrayList<GeoPoint> getLocations() {
        // Returns the stored list itself, so callers see and share later additions.
        return locations;
    }

    public synchronized void putStudent(int studentId, Student student) {
        students.put(studentId, student);
        // Only students with a positive tagId are also indexed by tagId.
        if (student != null && student.tagId > 0L) {
            studentsByTagId.put(student.tagId, student);
        }
    }

    public synchronized void addLocation(GeoPoint loc) {
        locations.add(loc);
    }

    public synchronized void setStudentIds(ArrayList<Integer> list) {
        // Replaces the shared static list. getStudentIds returns that list, and row lookups such
        // as the adapter's slot mapping read it.
        studentIds = list;
    }

    public synchronized MapMarker[] getTimetable(int routeId) {
        return timetables.get(routeId);
    }

    /**
     * Reads without the lock, relying on ConcurrentHashMap. Gives null for an unknown id.
     */
    public Student getStudent(int studentId) {
        return students.get(studentId);
    }

    public ArrayList<Integer> getStudentIds() {
        return studentIds;
    }

    /**
     * Inner holder for school contact text. It is created empty in the constructor, so every field
     * starts null.
     */
    public class Settings {
        public String schoolName, contactPerson, contactPhone, contactEmail;
    }
}
