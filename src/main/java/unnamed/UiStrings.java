package unnamed;

/**
 * Common texts and images, ids 1000 to 1142: field errors, commands, confirmations, alerts,
 * progress and settings labels. Unused ids hold null. The trailing numbers are the ids.
 */
public final class UiStrings extends ImageLoader {
	public final Object[] createItems() {
		return new Object[] {
			"Missing value: ", // 1000
			"Out of range value: ", // 1001
			"Settings", // 1002
			"Illegal character: ", // 1003
			null, // 1004
			" is invalid", // 1005
			"Path:", // 1006
			"Invalid registration code", // 1007
			"File system access denied", // 1008
			"OK", // 1009
			"Cancel", // 1010
			"Back", // 1011
			"Settings", // 1012
			null, // 1013
			null, // 1014
			null, // 1015
			null, // 1016
			"Save", // 1017
			"Clear", // 1018
			"Next", // 1019
			"Previous", // 1020
			"Stop", // 1021
			"Retry", // 1022
			"Mark all", // 1023
			"Unmark all", // 1024
			"Delete", // 1025
			"Edit", // 1026
			null, // 1027
			"Insert", // 1028
			"Close", // 1029
			"Search", // 1030
			null, // 1031
			null, // 1032
			null, // 1033
			"", // 1034
			null, // 1035
			"Select", // 1036
			null, // 1037
			"Close", // 1038
			"Load", // 1039
			null, // 1040
			"First page", // 1041
			"Previous page", // 1042
			"Next page", // 1043
			"Last page", // 1044
			"Close without saving?", // 1045
			"Select", // 1046
			"Delete this item?", // 1047
			"Empty the list?", // 1048
			"Delete all items?", // 1049
			"Remove the selected items?", // 1050
			"Delete the selected items?", // 1051
			null, // 1052
			path + "question.png", // 1053
			"Active", // 1054
			"Inactive", // 1055
			"Information", // 1056
			"Data saved", // 1057
			"Information", // 1058
			"Operation completed", // 1059
			path + "info.png", // 1060
			"Information", // 1061
			"Please wait ...", // 1062
			null, // 1063
			null, // 1064
			"Warning", // 1065
			"Error", // 1066
			"An error has occurred", // 1067
			path + "error.png", // 1068
			path + "message.png", // 1069
			"Message", // 1070
			"New message received", // 1071
			"Registration", // 1072
			"Registration accepted", // 1073
			"Version: ", // 1074
			path + "warning.png", // 1075
			"Information", // 1076
			"No data", // 1077
			"Status:", // 1078
			"Processing", // 1079
			"Please wait ...", // 1080
			path + "busy.png", // 1081
			path + "gauge.png", // 1082
			"Loading ...", // 1083
			"Operation finished", // 1084
			path + "import.png", // 1085
			null, // 1086
			"Settings", // 1087
			"Options:", // 1088
			"High memory mode", // 1089
			"Storage cache", // 1090
			"Sorted storage", // 1091
			"Keep storage updated", // 1092
			"Time zone:", // 1093
			"Storage:", // 1094
			"EMail:", // 1095
			"Identifier:", // 1096
			"Password:", // 1097
			"Registration code:", // 1098
			null, // 1099
			"Max items per page:", // 1100
			null, // 1101
			null, // 1102
			null, // 1103
			null, // 1104
			null, // 1105
			null, // 1106
			null, // 1107
			null, // 1108
			null, // 1109
			"User", // 1110
			"Time zone", // 1111
			"Options", // 1112
			"About", // 1113
			"Registration", // 1114
			null, // 1115
			null, // 1116
			null, // 1117
			null, // 1118
			null, // 1119
			null, // 1120
			null, // 1121
			path + "info.png", // 1122
			path + "done.png", // 1123
			path + "btdevice.png", // 1124
			path + "btphone.png", // 1125
			path + "btcomputer.png", // 1126
			"Exit", // 1127
			path + "exit.png", // 1128
			"Settings", // 1129
			path + "settings.png", // 1130
			null, // 1131
			null, // 1132
			null, // 1133
			null, // 1134
			null, // 1135
			null, // 1136
			null, // 1137
			null, // 1138
			"Finish", // 1139
			"Options", // 1140
			"About", // 1141
			"CR/LF line separator", // 1142
		};
	}
}
