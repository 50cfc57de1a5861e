package com.jetbrains.toolbox.i18n;
import com.jetbrains.toolbox.ApplicationHandler;
import java.util.Enumeration;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Messages_de extends ResourceBundle {
  // Hash table.
  private static final Object[] table;
  private static final String[] localizedStrings;

  // Decodes the string pool, then fills the key/value lookup table from it.
  static {
    String[] decoded = new String[731];
    int count = 0;
    String encoded = "";
    int encodedLength = ""
        .length();
    char chunkLength = '\u000f';
    int offset = -1;
    decode: while (true) {
      int key = 42;
      offset++;
      String chunk = encoded.substring(offset, offset + chunkLength);
      int stage = -1;
      while (true) {
        int previousStage = stage;
        String value = decodeString(key, toScrambledChars(chunk));
        switch (stage) {
          case 0:
            {
              decoded[count++] = value;
              if ((offset += chunkLength) < encodedLength) {
                chunkLength = encoded.charAt(offset);
                break;
              }
              localizedStrings = decoded;
              Object[] entries = new Object[1378];
              entries[0] = "";
              String[] strings = Messages_de.localizedStrings;
              entries[1] = strings[669];
              entries[2] = strings[482];
              entries[3] = strings[569];
              entries[4] = strings[358];
              entries[5] = strings[630];
              entries[6] = strings[563];
              entries[7] = strings[26];
              entries[10] = strings[412];
              entries[11] = strings[201];
              entries[16] = strings[14];
              entries[17] = strings[215];
              entries[18] = strings[633];
              entries[19] = strings[245];
              entries[22] = strings[312];
              entries[23] = strings[602];
              entries[28] = strings[431];
              entries[29] = strings[444];
              entries[32] = strings[561];
              entries[33] = strings[303];
              entries[36] = strings[527];
              entries[37] = strings[233];
              entries[42] = strings[393];
              entries[43] = strings[202];
              entries[46] = strings[59];
              entries[47] = strings[135];
              entries[48] = strings[448];
              entries[49] = strings[342];
              entries[50] = strings[206];
              entries[51] = strings[655];
              entries[62] = strings[104];
              entries[63] = strings[658];
              entries[68] = strings[726];
              entries[69] = strings[261];
              entries[70] = strings[598];
              entries[71] = strings[112];
              entries[72] = strings[85];
              entries[73] = strings[120];
              entries[74] = strings[446];
              entries[75] = strings[696];
              entries[82] = strings[596];
              entries[83] = strings[224];
              entries[84] = strings[164];
              entries[85] = strings[45];
              entries[86] = strings[406];
              entries[87] = new String[]{strings[504], strings[60]};
              entries[94] = strings[408];
              entries[95] = strings[483];
              entries[96] = strings[691];
              entries[97] = strings[353];
              entries[98] = strings[364];
              entries[99] = strings[476];
              entries[100] = strings[473];
              entries[101] = strings[76];
              entries[108] = strings[724];
              entries[109] = strings[331];
              entries[116] = strings[110];
              entries[117] = strings[29];
              entries[120] = strings[174];
              entries[121] = strings[216];
              entries[128] = strings[679];
              entries[129] = strings[579];
              entries[132] = strings[515];
              entries[133] = strings[440];
              entries[136] = strings[161];
              entries[137] = strings[102];
              entries[142] = strings[470];
              entries[143] = strings[529];
              entries[148] = strings[207];
              entries[149] = strings[122];
              entries[150] = strings[426];
              entries[151] = strings[96];
              entries[158] = strings[67];
              entries[159] = strings[185];
              entries[164] = strings[457];
              entries[165] = strings[389];
              entries[166] = strings[525];
              entries[167] = strings[81];
              entries[168] = strings[610];
              entries[169] = strings[338];
              entries[170] = strings[535];
              entries[171] = strings[382];
              entries[172] = strings[158];
              entries[173] = strings[560];
              entries[174] = strings[438];
              entries[175] = strings[270];
              entries[176] = strings[611];
              entries[177] = strings[531];
              entries[178] = strings[37];
              entries[179] = new String[]{strings[686], strings[660]};
              entries[180] = strings[307];
              entries[181] = strings[217];
              entries[182] = strings[75];
              entries[183] = strings[209];
              entries[184] = strings[47];
              entries[185] = strings[3];
              entries[194] = strings[538];
              entries[195] = strings[48];
              entries[196] = strings[401];
              entries[197] = strings[640];
              entries[198] = strings[727];
              entries[199] = strings[622];
              entries[202] = strings[600];
              entries[203] = strings[97];
              entries[204] = strings[277];
              entries[205] = strings[697];
              entries[208] = strings[659];
              entries[209] = strings[388];
              entries[210] = strings[674];
              entries[211] = strings[698];
              entries[212] = strings[475];
              entries[213] = strings[214];
              entries[214] = strings[576];
              entries[215] = strings[19];
              entries[216] = strings[324];
              entries[217] = strings[123];
              entries[220] = strings[392];
              entries[221] = strings[61];
              entries[222] = strings[82];
              entries[223] = strings[594];
              entries[224] = strings[677];
              entries[225] = strings[711];
              entries[230] = strings[286];
              entries[231] = strings[106];
              entries[232] = strings[553];
              entries[233] = strings[188];
              entries[236] = strings[432];
              entries[237] = strings[272];
              entries[244] = strings[298];
              entries[245] = strings[704];
              entries[246] = strings[140];
              entries[247] = strings[703];
              entries[248] = strings[250];
              entries[249] = strings[449];
              entries[250] = strings[89];
              entries[251] = strings[495];
              entries[252] = strings[675];
              entries[253] = strings[247];
              entries[254] = strings[730];
              entries[255] = strings[491];
              entries[258] = strings[173];
              entries[259] = strings[228];
              entries[262] = strings[57];
              entries[263] = strings[316];
              entries[264] = strings[688];
              entries[265] = strings[707];
              entries[266] = strings[300];
              entries[267] = strings[562];
              entries[268] = strings[558];
              entries[269] = strings[407];
              entries[272] = strings[381];
              entries[273] = strings[591];
              entries[274] = strings[601];
              entries[275] = strings[662];
              entries[278] = strings[108];
              entries[279] = strings[559];
              entries[280] = strings[657];
              entries[281] = strings[234];
              entries[286] = strings[372];
              entries[287] = strings[240];
              entries[288] = strings[398];
              entries[289] = strings[30];
              entries[296] = strings[694];
              entries[297] = strings[646];
              entries[298] = strings[550];
              entries[299] = strings[599];
              entries[300] = strings[627];
              entries[301] = strings[442];
              entries[302] = strings[287];
              entries[303] = strings[205];
              entries[304] = strings[360];
              entries[305] = strings[31];
              entries[318] = strings[281];
              entries[319] = strings[362];
              entries[320] = strings[377];
              entries[321] = strings[295];
              entries[328] = strings[256];
              entries[329] = strings[582];
              entries[332] = strings[327];
              entries[333] = strings[159];
              entries[336] = strings[626];
              entries[337] = strings[191];
              entries[340] = strings[557];
              entries[341] = strings[484];
              entries[342] = strings[195];
              entries[343] = strings[46];
              entries[350] = strings[10];
              entries[351] = strings[361];
              entries[352] = strings[652];
              entries[353] = strings[642];
              entries[354] = strings[147];
              entries[355] = strings[150];
              entries[358] = strings[223];
              entries[359] = strings[427];
              entries[362] = strings[629];
              entries[363] = strings[278];
              entries[364] = strings[90];
              entries[365] = strings[387];
              entries[366] = strings[390];
              entries[367] = strings[349];
              entries[368] = strings[396];
              entries[369] = strings[586];
              entries[374] = strings[428];
              entries[375] = strings[141];
              entries[380] = strings[443];
              entries[381] = strings[546];
              entries[384] = strings[346];
              entries[385] = strings[643];
              entries[386] = strings[700];
              entries[387] = strings[684];
              entries[392] = strings[265];
              entries[393] = strings[332];
              entries[398] = strings[183];
              entries[399] = new String[]{strings[129], strings[363]};
              entries[402] = strings[186];
              entries[403] = strings[326];
              entries[404] = strings[648];
              entries[405] = strings[137];
              entries[408] = strings[356];
              entries[409] = strings[414];
              entries[412] = strings[508];
              entries[413] = strings[148];
              entries[418] = strings[293];
              entries[419] = strings[323];
              entries[424] = strings[503];
              entries[425] = strings[418];
              entries[430] = strings[153];
              entries[431] = new String[]{strings[227], strings[246]};
              entries[432] = strings[229];
              entries[433] = strings[595];
              entries[434] = strings[545];
              entries[435] = strings[226];
              entries[436] = strings[465];
              entries[437] = strings[681];
              entries[440] = strings[606];
              entries[441] = strings[614];
              entries[442] = strings[198];
              entries[443] = strings[71];
              entries[444] = strings[492];
              entries[445] = strings[447];
              entries[446] = strings[722];
              entries[447] = strings[105];
              entries[448] = strings[624];
              entries[449] = strings[496];
              entries[452] = strings[308];
              entries[453] = strings[301];
              entries[454] = strings[369];
              entries[455] = strings[682];
              entries[458] = strings[160];
              entries[459] = strings[728];
              entries[462] = strings[680];
              entries[463] = strings[115];
              entries[464] = strings[709];
              entries[465] = strings[136];
              entries[470] = strings[366];
              entries[471] = strings[282];
              entries[474] = strings[199];
              entries[475] = strings[421];
              entries[480] = strings[17];
              entries[481] = strings[514];
              entries[482] = strings[328];
              entries[483] = strings[254];
              entries[484] = strings[539];
              entries[485] = strings[435];
              entries[486] = strings[373];
              entries[487] = strings[65];
              entries[488] = strings[155];
              entries[489] = strings[454];
              entries[490] = strings[180];
              entries[491] = strings[100];
              entries[492] = strings[455];
              entries[493] = strings[235];
              entries[494] = strings[83];
              entries[495] = strings[713];
              entries[498] = strings[375];
              entries[499] = strings[715];
              entries[500] = strings[92];
              entries[501] = strings[365];
              entries[504] = strings[114];
              entries[505] = strings[493];
              entries[506] = strings[181];
              entries[507] = strings[5];
              entries[510] = strings[556];
              entries[511] = strings[62];
              entries[512] = strings[617];
              entries[513] = strings[151];
              entries[514] = strings[168];
              entries[515] = strings[116];
              entries[516] = strings[187];
              entries[517] = strings[263];
              entries[518] = strings[143];
              entries[519] = strings[458];
              entries[522] = strings[509];
              entries[523] = strings[91];
              entries[526] = strings[656];
              entries[527] = strings[310];
              entries[528] = strings[221];
              entries[529] = strings[68];
              entries[530] = strings[296];
              entries[531] = strings[533];
              entries[532] = strings[501];
              entries[533] = strings[211];
              entries[534] = strings[520];
              entries[535] = strings[175];
              entries[540] = strings[603];
              entries[541] = strings[580];
              entries[542] = strings[516];
              entries[543] = strings[573];
              entries[544] = strings[445];
              entries[545] = strings[368];
              entries[548] = strings[156];
              entries[549] = strings[128];
              entries[550] = strings[283];
              entries[551] = strings[0];
              entries[552] = strings[179];
              entries[553] = strings[23];
              entries[554] = strings[463];
              entries[555] = strings[540];
              entries[558] = strings[647];
              entries[559] = strings[424];
              entries[566] = strings[251];
              entries[567] = strings[593];
              entries[568] = strings[267];
              entries[569] = strings[178];
              entries[572] = strings[638];
              entries[573] = strings[190];
              entries[574] = strings[498];
              entries[575] = strings[225];
              entries[580] = strings[574];
              entries[581] = strings[119];
              entries[584] = strings[653];
              entries[585] = strings[420];
              entries[590] = strings[72];
              entries[591] = strings[330];
              entries[598] = strings[134];
              entries[599] = strings[705];
              entries[602] = strings[517];
              entries[603] = strings[376];
              entries[604] = strings[581];
              entries[605] = strings[212];
              entries[606] = strings[257];
              entries[607] = strings[266];
              entries[614] = strings[584];
              entries[615] = strings[460];
              entries[616] = strings[481];
              entries[617] = strings[49];
              entries[618] = strings[167];
              entries[619] = strings[41];
              entries[622] = strings[162];
              entries[623] = strings[210];
              entries[624] = strings[313];
              entries[625] = strings[144];
              entries[626] = strings[289];
              entries[627] = strings[665];
              entries[630] = strings[487];
              entries[631] = strings[693];
              entries[632] = strings[292];
              entries[633] = strings[280];
              entries[636] = strings[339];
              entries[637] = strings[350];
              entries[638] = strings[34];
              entries[639] = strings[528];
              entries[642] = strings[344];
              entries[643] = strings[335];
              entries[650] = strings[279];
              entries[651] = strings[395];
              entries[652] = strings[230];
              entries[653] = strings[564];
              entries[656] = strings[189];
              entries[657] = strings[171];
              entries[662] = strings[52];
              entries[663] = strings[524];
              entries[664] = strings[548];
              entries[665] = strings[379];
              entries[666] = strings[555];
              entries[667] = strings[357];
              entries[672] = strings[273];
              entries[673] = strings[260];
              entries[674] = strings[271];
              entries[675] = strings[117];
              entries[678] = strings[58];
              entries[679] = strings[708];
              entries[686] = strings[433];
              entries[687] = strings[219];
              entries[688] = strings[689];
              entries[689] = strings[720];
              entries[700] = strings[522];
              entries[701] = new String[]{strings[678], strings[537]};
              entries[702] = strings[43];
              entries[703] = strings[243];
              entries[704] = strings[451];
              entries[705] = strings[666];
              entries[718] = strings[461];
              entries[719] = strings[450];
              entries[728] = strings[218];
              entries[729] = strings[22];
              entries[732] = strings[571];
              entries[733] = strings[69];
              entries[734] = strings[620];
              entries[735] = strings[575];
              entries[736] = strings[125];
              entries[737] = strings[33];
              entries[742] = strings[717];
              entries[743] = strings[4];
              entries[744] = strings[541];
              entries[745] = strings[714];
              entries[748] = strings[336];
              entries[749] = strings[222];
              entries[750] = strings[636];
              entries[751] = strings[486];
              entries[754] = strings[294];
              entries[755] = strings[480];
              entries[756] = strings[616];
              entries[757] = strings[459];
              entries[764] = strings[547];
              entries[765] = strings[340];
              entries[766] = strings[466];
              entries[767] = strings[374];
              entries[772] = strings[315];
              entries[773] = strings[27];
              entries[776] = strings[182];
              entries[777] = strings[130];
              entries[778] = strings[706];
              entries[779] = strings[439];
              entries[780] = strings[404];
              entries[781] = strings[121];
              entries[784] = strings[50];
              entries[785] = strings[499];
              entries[794] = strings[478];
              entries[795] = strings[423];
              entries[796] = strings[422];
              entries[797] = strings[203];
              entries[798] = strings[479];
              entries[799] = strings[437];
              entries[802] = strings[200];
              entries[803] = strings[13];
              entries[804] = strings[518];
              entries[805] = strings[64];
              entries[806] = strings[434];
              entries[807] = strings[20];
              entries[808] = strings[718];
              entries[809] = strings[634];
              entries[814] = strings[536];
              entries[815] = strings[220];
              entries[816] = strings[237];
              entries[817] = strings[399];
              entries[820] = strings[604];
              entries[821] = strings[111];
              entries[822] = strings[152];
              entries[823] = strings[354];
              entries[832] = strings[359];
              entries[833] = strings[269];
              entries[836] = strings[510];
              entries[837] = strings[592];
              entries[840] = strings[649];
              entries[841] = strings[683];
              entries[842] = strings[409];
              entries[843] = strings[78];
              entries[844] = strings[66];
              entries[845] = strings[84];
              entries[846] = strings[290];
              entries[847] = strings[32];
              entries[852] = strings[311];
              entries[853] = strings[667];
              entries[854] = strings[11];
              entries[855] = strings[299];
              entries[858] = strings[333];
              entries[859] = strings[394];
              entries[860] = strings[644];
              entries[861] = strings[317];
              entries[864] = strings[695];
              entries[865] = strings[639];
              entries[868] = strings[165];
              entries[869] = strings[472];
              entries[876] = strings[631];
              entries[877] = strings[244];
              entries[878] = strings[469];
              entries[879] = strings[416];
              entries[880] = strings[699];
              entries[881] = strings[54];
              entries[890] = strings[213];
              entries[891] = strings[355];
              entries[892] = strings[126];
              entries[893] = strings[291];
              entries[906] = strings[28];
              entries[907] = strings[664];
              entries[908] = strings[710];
              entries[909] = strings[489];
              entries[914] = strings[612];
              entries[915] = strings[587];
              entries[916] = strings[641];
              entries[917] = strings[73];
              entries[920] = strings[370];
              entries[921] = strings[403];
              entries[922] = strings[53];
              entries[923] = strings[462];
              entries[924] = strings[79];
              entries[925] = strings[565];
              entries[928] = strings[519];
              entries[929] = strings[21];
              entries[930] = strings[494];
              entries[931] = strings[309];
              entries[932] = strings[38];
              entries[933] = strings[578];
              entries[934] = strings[74];
              entries[935] = strings[347];
              entries[936] = strings[605];
              entries[937] = strings[77];
              entries[940] = strings[2];
              entries[941] = strings[56];
              entries[942] = strings[400];
              entries[943] = strings[464];
              entries[948] = strings[607];
              entries[949] = strings[9];
              entries[950] = strings[613];
              entries[951] = strings[544];
              entries[960] = strings[88];
              entries[961] = strings[405];
              entries[972] = strings[415];
              entries[973] = strings[51];
              entries[982] = strings[351];
              entries[983] = strings[505];
              entries[988] = strings[197];
              entries[989] = strings[670];
              entries[990] = strings[306];
              entries[991] = strings[712];
              entries[998] = strings[176];
              entries[999] = strings[248];
              entries[1002] = strings[6];
              entries[1003] = strings[1];
              entries[1006] = strings[107];
              entries[1007] = strings[567];
              entries[1010] = strings[36];
              entries[1011] = strings[348];
              entries[1014] = strings[628];
              entries[1015] = strings[304];
              entries[1016] = strings[25];
              entries[1017] = strings[118];
              entries[1018] = strings[425];
              entries[1019] = strings[542];
              entries[1020] = strings[637];
              entries[1021] = strings[543];
              entries[1024] = strings[345];
              entries[1025] = strings[485];
              entries[1026] = strings[685];
              entries[1027] = strings[94];
              entries[1028] = strings[145];
              entries[1029] = strings[101];
              entries[1038] = strings[621];
              entries[1039] = strings[44];
              entries[1042] = strings[419];
              entries[1043] = strings[588];
              entries[1052] = strings[521];
              entries[1053] = strings[285];
              entries[1056] = strings[651];
              entries[1057] = strings[93];
              entries[1058] = strings[402];
              entries[1059] = strings[386];
              entries[1060] = strings[590];
              entries[1061] = strings[275];
              entries[1062] = strings[725];
              entries[1063] = strings[262];
              entries[1064] = strings[86];
              entries[1065] = strings[194];
              entries[1068] = strings[410];
              entries[1069] = strings[671];
              entries[1070] = strings[249];
              entries[1071] = strings[318];
              entries[1072] = strings[672];
              entries[1073] = strings[15];
              entries[1082] = strings[532];
              entries[1083] = strings[241];
              entries[1086] = strings[645];
              entries[1087] = strings[497];
              entries[1088] = strings[204];
              entries[1089] = strings[139];
              entries[1090] = strings[341];
              entries[1091] = strings[583];
              entries[1092] = strings[383];
              entries[1093] = new String[]{strings[297], strings[276]};
              entries[1100] = strings[288];
              entries[1101] = strings[149];
              entries[1104] = strings[663];
              entries[1105] = strings[690];
              entries[1106] = strings[378];
              entries[1107] = strings[618];
              entries[1108] = strings[166];
              entries[1109] = strings[177];
              entries[1116] = strings[687];
              entries[1117] = strings[429];
              entries[1120] = strings[113];
              entries[1121] = strings[55];
              entries[1122] = strings[453];
              entries[1123] = strings[252];
              entries[1124] = strings[192];
              entries[1125] = strings[322];
              entries[1132] = strings[95];
              entries[1133] = strings[566];
              entries[1136] = strings[70];
              entries[1137] = strings[654];
              entries[1138] = strings[570];
              entries[1139] = strings[352];
              entries[1140] = strings[609];
              entries[1141] = strings[534];
              entries[1142] = strings[568];
              entries[1143] = strings[719];
              entries[1150] = strings[193];
              entries[1151] = strings[264];
              entries[1152] = strings[127];
              entries[1153] = strings[7];
              entries[1164] = strings[380];
              entries[1165] = strings[314];
              entries[1166] = strings[80];
              entries[1167] = strings[253];
              entries[1168] = strings[417];
              entries[1169] = strings[585];
              entries[1170] = strings[184];
              entries[1171] = strings[8];
              entries[1172] = strings[619];
              entries[1173] = strings[196];
              entries[1176] = strings[208];
              entries[1177] = strings[577];
              entries[1178] = strings[367];
              entries[1179] = strings[721];
              entries[1180] = strings[39];
              entries[1181] = strings[701];
              entries[1182] = strings[554];
              entries[1183] = strings[142];
              entries[1186] = strings[625];
              entries[1187] = strings[676];
              entries[1188] = strings[384];
              entries[1189] = new String[]{strings[530], strings[411]};
              entries[1192] = strings[124];
              entries[1193] = strings[24];
              entries[1196] = strings[468];
              entries[1197] = strings[138];
              entries[1198] = strings[488];
              entries[1199] = strings[154];
              entries[1200] = strings[42];
              entries[1201] = strings[572];
              entries[1204] = strings[63];
              entries[1205] = strings[172];
              entries[1208] = strings[131];
              entries[1209] = strings[471];
              entries[1210] = strings[490];
              entries[1211] = strings[35];
              entries[1212] = strings[729];
              entries[1213] = strings[157];
              entries[1214] = strings[673];
              entries[1215] = strings[12];
              entries[1216] = strings[319];
              entries[1217] = strings[385];
              entries[1218] = strings[87];
              entries[1219] = strings[436];
              entries[1222] = strings[513];
              entries[1223] = strings[467];
              entries[1226] = strings[302];
              entries[1227] = strings[716];
              entries[1228] = strings[507];
              entries[1229] = strings[169];
              entries[1238] = strings[549];
              entries[1239] = strings[236];
              entries[1240] = strings[274];
              entries[1241] = strings[337];
              entries[1244] = strings[343];
              entries[1245] = strings[615];
              entries[1246] = strings[99];
              entries[1247] = new String[]{strings[242], strings[170]};
              entries[1250] = strings[597];
              entries[1251] = strings[259];
              entries[1256] = strings[255];
              entries[1257] = strings[391];
              entries[1262] = strings[163];
              entries[1263] = strings[551];
              entries[1286] = strings[441];
              entries[1287] = strings[506];
              entries[1290] = strings[632];
              entries[1291] = strings[239];
              entries[1296] = strings[623];
              entries[1297] = strings[132];
              entries[1300] = strings[589];
              entries[1301] = strings[18];
              entries[1302] = strings[474];
              entries[1303] = strings[452];
              entries[1310] = strings[502];
              entries[1311] = strings[668];
              entries[1312] = strings[40];
              entries[1313] = strings[477];
              entries[1314] = strings[133];
              entries[1315] = strings[16];
              entries[1318] = strings[500];
              entries[1319] = strings[371];
              entries[1326] = strings[430];
              entries[1327] = strings[268];
              entries[1328] = strings[397];
              entries[1329] = strings[692];
              entries[1330] = strings[103];
              entries[1331] = strings[329];
              entries[1332] = strings[320];
              entries[1333] = strings[325];
              entries[1342] = strings[552];
              entries[1343] = strings[305];
              entries[1344] = strings[231];
              entries[1345] = strings[98];
              entries[1350] = strings[723];
              entries[1351] = strings[321];
              entries[1352] = strings[635];
              entries[1353] = strings[608];
              entries[1354] = strings[146];
              entries[1355] = strings[650];
              entries[1356] = strings[413];
              entries[1357] = strings[232];
              entries[1362] = strings[523];
              entries[1363] = strings[512];
              entries[1364] = strings[702];
              entries[1365] = strings[456];
              table = entries;
              break decode;
            }
          default:
            decoded[count++] = value;
            if ((offset += chunkLength) < encodedLength) {
              chunkLength = encoded.charAt(offset);
              continue decode;
            }
            encoded = "";
            encodedLength = "".length();
            chunkLength = '\t';
            offset = -1;
            break;
        }
        key = 83;
        offset++;
        chunk = encoded.substring(offset, offset + chunkLength);
        stage = 0;
      }
    }
  }

  static public final String[] get_msgid_plural_table() {
    return new String[] {
      localizedStrings[334],
      localizedStrings[258],
      localizedStrings[511],
      localizedStrings[238],
      localizedStrings[661],
      localizedStrings[526],
      localizedStrings[284],
      localizedStrings[109]
    };
  }

  public Object lookup (String key) {
    int hashcode = key.hashCode();
    // Open addressing with double hashing; keys sit at even indices, values right after them.
    int idx = ((hashcode & 0x7FFFFFFF) % 689) << 1;
    Object h = table[idx];
    if (h == null)
      return null;
    if (key.equals(h))
      return table[idx+1];
    // The step is 2 to 1374 and always even, so probing stays on key slots and always moves. For
    // hashcode 1000: start (311)*2 = 622, step (313+1)*2 = 628.
    int incr = ((hashcode & 0x7FFFFFFF) % 687 + 1) << 1;
    for (;;) {
      // 1378 is 689 slots times two, so the index wraps within the table.
      idx += incr; if (idx >= 1378) idx -= 1378;
      h = table[idx];
      // An empty slot ends the probe, so the key is absent.
      if (h == null)
        return null;
      if (key.equals(h))
        return table[idx+1];
    }
  }

  // Supply "Object handleGetObject(String)".
  @Override
  public Object handleGetObject (String key) throws MissingResourceException {
    Object found = this.lookup(key);
    // Plural entries are stored as String[]; only the first form is returned here.
    if (found instanceof String[]) return ((String[])found)[0]; else return found;
  }

  // Supply "Enumeration getKeys()".
  @Override
  public Enumeration getKeys () {
    return new Enumeration() {
      private int idx;
      {
        ApplicationHandler[] handlers = Messages_zh_CN.XmlUtilExa();
        idx = 0;
        while (idx < 1378 && table[idx] == null) {
          idx+=2;
          if (handlers == null) break;
        }
      }
      @Override
      public boolean hasMoreElements () {
        return (idx < 1378);
      }
      @Override
      public Object nextElement () {
        Object key = table[idx];
        for (;;) {
          // Skips empty slots so only keys are returned.
          idx+=2; if (idx >= 1378) break; if (table[idx] != null) break;
        }
        return key;
      }
    };
  }

  // Plural forms.
  public static long pluralEval (long n) {
    // Two forms: index 0 only for n == 1, index 1 for everything else, including 0 and negatives.
    return n != 1 ? 1 : 0;
  }

  public ResourceBundle getParent() {
    return parent;
  }

  // Scrambling.
  private static char[] toScrambledChars (String value) {
    char scrambledChars[] = value.toCharArray();
    if (scrambledChars.length < 2)
      scrambledChars[0] ^= 7;
    return scrambledChars;
  }
  private static String decodeString (int index, char replacedChars[]) {
    int n = replacedChars.length;
    char[] scrambledChars = replacedChars;
    int i = index;
    int k = 0;
    while (n > k) {
      int j;
      switch (k % 7) {
        case 0: j = 0x35; break;
        case 1: j = 0x39; break;
        case 2: j = 0x21; break;
        case 3: j = 0x59; break;
        case 4: j = 0x12; break;
        case 5: j = 0x4a; break;
        default: j = 0x07; break;
      }
      // XOR with the same index and cycle gives back the input, so one pass both scrambles and
      // unscrambles.
      scrambledChars[k] = (char)(scrambledChars[k]^(i ^ j));
      k++;
    }
    return new String(scrambledChars).intern();
  }
}
