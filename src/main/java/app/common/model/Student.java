package app.common.model;

/**
 * Student record. uid 0 means no key, so AttendanceStore does not index it by uid.
 */
public class Student {
    public long uid = 0;
    public String photoUrl;
    public String name;
    public String className;
    public int rollNumber;
    public String firstName;
    public String admissionNumber;
    public Details details;
    public long updatedAt;

    /**
     * Details, Guardian, Address and the emergency MapPlace are all created here, so none is null
     * right after construction.
     */
    public Student() {
        details = new Details();
    }

    /**
     * Non-static inner classes, so each instance is bound to its enclosing object.
     */
    public class Details {
        public String address;
        public String phone;
        public String email;
        public String nationality;
        public Guardian guardian;
        public boolean active;
        public int age;
        public String notes;

        public Details() {
            guardian = new Guardian();
        }

        public class Guardian {
            public String title;
            public Address address;
            public String phone;
            public String email;
            public MapPlace emergencyContact;
            public boolean verified;
            public int kind;

            public Guardian() {
                address = new Address();
                emergencyContact = new MapPlace();
            }

            public class Address {
                public String street;
                public long postcode;
            }
        }
    }
}
