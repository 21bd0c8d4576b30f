/*
 * Event carrying the id, as a string, of a student removed from a class.
 */
package com.dortaria.backhome.teacher.event;

/**
 * 移除学生事件
 *
 */

public class RemoveStudentEvent {
    public String studentId;

    public RemoveStudentEvent(String studentId) {
        this.studentId = studentId;
    }
}
