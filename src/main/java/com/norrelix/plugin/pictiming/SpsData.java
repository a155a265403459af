/*
 * Zero-initialised holder of timing values, flags and bit lengths; fields without public are
 * visible only within this package.
 */
package com.norrelix.plugin.pictiming;

public class SpsData {
    long num_units_in_tick = 0;
    long time_scale = 0;

    public byte nal_hrd_parameters_present_flag = 0;
    public byte vcl_hrd_parameters_present_flag = 0;
    byte pic_struct_present_flag = 0;

    long cpb_cnt = 0;
    int initial_cpb_removal_delay_length = 0;
    public int cpb_removal_delay_length = 0;
    public int dpb_output_delay_length = 0;
    int time_offset_length = 0;

}
