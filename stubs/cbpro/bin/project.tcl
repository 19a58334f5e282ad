# Stand-in for the clock-planning tool's command line (stubs/cbpro/bin): the project file both
# commands share. A project is a text file of "Key,Value" lines (Part, Xtal, Fvco) and one
# "OUT<n>,<Enabled|Disabled|Unused>,<frequency unit>" line per output; '#' lines are comments.

proc fail {msg} {puts stderr "Error: $msg"; exit 1}

# "156.25 MHz" -> frequency in MHz; an empty or bad value fails.
proc mhz {text where} {
    if {![regexp -nocase {^\s*([0-9]*\.?[0-9]+(?:[eE][-+]?[0-9]+)?)\s*(Hz|kHz|MHz|GHz)\s*$} $text -> v u]} {
        fail "$where: bad frequency \"$text\""
    }
    set f [expr {double($v) * [dict get {hz 1e-6 khz 1e-3 mhz 1.0 ghz 1e3} [string tolower $u]]}]
    if {$f <= 0} {fail "$where: frequency must be above 0"}
    return $f
}

# Reads the output lines of file into the array named outs (name -> {state mhz}), in file order
# into the list named order; other "Key,Value" lines go to the array named keys.
proc readPlan {file outsVar orderVar keysVar} {
    upvar $outsVar outs $orderVar order $keysVar keys
    if {[catch {open $file} fd]} {fail "cannot open \"$file\""}
    set n 0
    foreach line [split [read $fd] \n] {
        incr n
        set line [string trim $line]
        if {$line eq "" || [string match #* $line] || $line eq "Clock,State,Frequency"} continue
        set f [split $line ,]
        set name [string trim [lindex $f 0]]
        if {[regexp {^OUT[0-9]+A?$} $name]} {
            set state [string trim [lindex $f 1]]
            if {$state ni {Enabled Disabled Unused}} {fail "$file:$n: bad state \"$state\""}
            set freq [expr {$state eq "Unused" ? 0.0 : [mhz [lindex $f 2] $file:$n]}]
            if {![info exists outs($name)]} {lappend order $name}
            set outs($name) [list $state $freq]
        } elseif {[llength $f] == 2} {
            set keys($name) [string trim [lindex $f 1]]
        } else {
            fail "$file:$n: unreadable line \"$line\""
        }
    }
    close $fd
}

# Reads a project; it must name Part, Xtal, Fvco and at least one output.
proc readProject {file outsVar orderVar keysVar} {
    upvar $outsVar outs $orderVar order $keysVar keys
    set order {}
    readPlan $file outs order keys
    foreach k {Part Xtal Fvco} {
        if {![info exists keys($k)]} {fail "$file: no $k line"}
    }
    if {![llength $order]} {fail "$file: no output"}
}

# Options "--name value" of argv into the array named opts; every name must be in allowed.
proc options {argv allowed optsVar} {
    upvar $optsVar opts
    if {[llength $argv] % 2} {fail "options come in pairs: $argv"}
    foreach {k v} $argv {
        if {$k ni $allowed} {fail "unknown option $k"}
        set opts($k) $v
    }
    foreach k $allowed {
        if {![info exists opts($k)]} {fail "missing option $k"}
    }
}
